// Stand-in for the Python plug-in's scope utilities.
package com.jetbrains.python.codeInsight.dataflow.scope

import com.intellij.psi.PsiElement
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner

object ScopeUtil {
  /** The innermost scope owner around [element]; without the Python PSI there is none. */
  @JvmStatic fun getScopeOwner(element: PsiElement?): ScopeOwner? =
    generateSequence(element) { it.parent }.filterIsInstance<ScopeOwner>().firstOrNull()
}
