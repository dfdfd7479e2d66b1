// Stand-in for the Kotlin plug-in's highlighting pass that runs before resolve. No Kotlin PSI is here, so it adds no highlights.
package org.jetbrains.kotlin.idea.base.highlighting

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class KotlinBeforeResolveHighlightingVisitor {
  private var holder: HighlightInfoHolder? = null

  fun analyze(file: PsiFile, updateWholeFile: Boolean, holder: HighlightInfoHolder, action: () -> Unit): Boolean {
    this.holder = holder
    try { action() } finally { this.holder = null }
    return true
  }

  fun visit(element: PsiElement) {}
}
