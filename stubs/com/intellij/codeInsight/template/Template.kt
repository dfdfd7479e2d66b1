// Stand-in for the IDE's live templates: a text with variables, and the manager of the templates active in editors.
package com.intellij.codeInsight.template

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

abstract class Template {
  abstract val templateText: String
  abstract fun addVariable(expression: Expression, isAlwaysStopAt: Boolean)
}

abstract class Expression

class TemplateManager private constructor() {
  /**
   * Always null here, unlike the IDE.
   */
  fun getActiveTemplate(editor: Editor): Template? = null

  companion object {
    private val instance = TemplateManager()
    @JvmStatic fun getInstance(project: Project): TemplateManager = instance
  }
}
