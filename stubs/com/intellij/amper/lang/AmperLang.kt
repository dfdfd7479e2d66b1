// Stand-in for the Amper plug-in's PSI types.
package com.intellij.amper.lang

import com.intellij.psi.PsiElement

interface AmperElement : PsiElement
interface AmperReferenceExpression : AmperElement
interface AmperInvocationExpression : AmperElement {
  val arguments: List<PsiElement>
}
interface AmperInvocationElement : AmperElement {
  val invocationExpression: AmperInvocationExpression
}
