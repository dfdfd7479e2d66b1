package com.intellij.ml.inline.completion.java.features.correctness

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * The top-level elements of [file] that overlap [range]: the roots whose subtrees hold the
 * suggestion's names.
 */
internal fun findTargetElements(file: PsiFile, range: TextRange): List<PsiElement> =
  file.children.filter { it.textRange.intersects(range) }
