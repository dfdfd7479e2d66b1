/*
 * Keeps one application-wide count of cloud request failures in a row. A failure increments it and
 * a success resets it to zero, so a run of failures is logged once.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the cloud requests that failed in a row; the first failure after a success is logged.
 */
@Service
class CloudAvailabilityService {
  private val failuresInRow = AtomicInteger()

  fun registerFailed() {
    // Example: failures after a success count 1, 2, 3 and only the first warns; the atomic
    // increment gives one warning across threads.
    if (failuresInRow.incrementAndGet() == 1) LOG.warn("Cloud completion request failed; the LLM service may be unavailable")
  }

  fun registerSuccess() {
    failuresInRow.set(0)
  }

  companion object {
    private val LOG = MLCompletionLogger(Logger.getInstance(CloudAvailabilityService::class.java), MLCompletionLogger.FeatureType.Completion)

    fun getInstance(): CloudAvailabilityService = service()
  }
}
