/*
 * Holds one provider attempt's timings in atomic nullable slots, where null means the step was not
 * measured. reset clears every slot, so a new provider attempt starts without stale values.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import java.util.concurrent.atomic.AtomicReference

class NextEditProviderPerformanceMetrics(
  val requestWaitingTime: AtomicReference<Long?> = AtomicReference(null),
  val contextCollectionTime: AtomicReference<Long?> = AtomicReference(null),
  val clientExecutionTime: AtomicReference<Long?> = AtomicReference(null),
  val iterationFilterTime: AtomicReference<Long?> = AtomicReference(null),
) {
  fun reset() {
    requestWaitingTime.set(null)
    contextCollectionTime.set(null)
    clientExecutionTime.set(null)
    iterationFilterTime.set(null)
  }
}
