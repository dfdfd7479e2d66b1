/*
 * Wraps the two kinds of breadth-first queue entry, a PSI element or a reference, in one sealed
 * type.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference

/**
 * Bfs queue element
 */
private sealed interface QueueElement {
  data class PsiQueueElement(val element: PsiElement) : QueueElement

  data class RefQueueElement(val ref: PsiReference) : QueueElement
}
