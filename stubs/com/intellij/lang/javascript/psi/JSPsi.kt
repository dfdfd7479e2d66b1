// Stand-in for the JavaScript plug-in's PSI that the checks look at.
package com.intellij.lang.javascript.psi

import com.intellij.psi.PsiElement

interface JSElement : PsiElement
interface JSExpression : JSElement
interface JSNewExpression : JSExpression
interface JSProperty : JSElement

interface JSObjectLiteralExpression : JSExpression {
  val properties: Array<JSProperty>
}
