// Stand-in for the PHP plug-in's string literal PSI.
package com.jetbrains.php.lang.psi.elements

import com.intellij.psi.PsiElement

interface StringLiteralExpression : PsiElement {
  val isSingleQuote: Boolean
  val isHeredoc: Boolean
}
