/*
 * Counts real text changes of one PSI element. Each read compares the project-wide PSI count with
 * the stored one. Only when that count moved is the text rehashed, and the count rises only if the
 * hash differs.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiModificationTracker
import java.util.concurrent.atomic.AtomicReference

class TextTracker(private val e: PsiElement) : ModificationTracker {

  data class State(val count: Long, val psiCount: Long, val textHash: Int)

  private val state: AtomicReference<State> = AtomicReference(State(0, currentPsiCount(), computeHash()))

  private fun currentPsiCount(): Long =
    PsiModificationTracker.getInstance(e.project).modificationCount

  private fun computeHash(): Int {
    return e.text.hashCode()
  }

  private fun nextState(s: State): State {
    val cpc = currentPsiCount()

    // fast case
    if (cpc == s.psiCount) {
      return s
    }

    val curHash = this.computeHash()
    return if (curHash == s.textHash) {
      // The text is unchanged, so only the PSI count is refreshed and callers keep seeing the same
      // count.
      s.copy(psiCount = cpc)
    } else State(s.count + 1, cpc, curHash)
  }

  override fun getModificationCount(): Long {
    while (true) {
      val prev = state.get()!!
      val next = nextState(prev)
      // The identity check skips the write when nothing moved, and a lost compareAndSet retries
      // from the newer state.
      if (prev === next || state.compareAndSet(prev, next)) {
        return next.count
      }
    }
  }

}
