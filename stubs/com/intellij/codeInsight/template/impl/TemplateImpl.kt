// Stand-in for the IDE's live template implementation.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.Template

/**
 * Keeps each added variable's expression in order, and ignores the isAlwaysStopAt flag that the
 * IDE's template records.
 */
class TemplateImpl(val key: String, override val templateText: String, val group: String) : Template() {
  val variables = mutableListOf<Expression>()
  override fun addVariable(expression: Expression, isAlwaysStopAt: Boolean) { variables += expression }
}

class TextExpression(val text: String) : Expression()
