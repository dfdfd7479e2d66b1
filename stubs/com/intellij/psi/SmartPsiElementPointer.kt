// Stand-in for the IDE's smart pointers to PSI elements.
package com.intellij.psi

interface SmartPsiElementPointer<E : PsiElement> {
  val element: E?
}
