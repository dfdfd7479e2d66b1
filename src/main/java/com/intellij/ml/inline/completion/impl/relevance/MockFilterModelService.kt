/*
 * Holds a queue of canned responses for tests; each getMocked call removes the oldest one, so
 * FilterModelProcessing bypasses the real model until the queue is empty.
 */
package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import org.jetbrains.annotations.TestOnly

@Service
class MockFilterModelService {
  companion object {
    fun getInstance(): MockFilterModelService = service()
  }

  private val decisions: MutableList<RelevanceModelResponse> = mutableListOf()

  @TestOnly
  fun responseSkip() {
    decisions.add(RelevanceModelResponse(0.8, RelevanceModelResponse.Decision.SKIP))
  }

  @TestOnly
  fun responsePass() {
    decisions.add(RelevanceModelResponse(0.1, RelevanceModelResponse.Decision.PASS))
  }

  @TestOnly
  fun clear() = decisions.clear()

  /**
   * Returns null on an empty queue, which lets callers fall through to the real model.
   */
  fun getMocked(): RelevanceModelResponse? {
    val mocked = decisions.firstOrNull() ?: return null
    decisions.removeAt(0)
    return mocked
  }
}
