/*
 * Holds five Long timings: the four phase times may be null, but sessionDuration must always be
 * given.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditPerformanceMetrics(
  val requestWaitingTime: Long?,
  val contextCollectionTime: Long?,
  val clientExecutionTime: Long?,
  val iterationFilterTime: Long?,
  val sessionDuration: Long,
)
