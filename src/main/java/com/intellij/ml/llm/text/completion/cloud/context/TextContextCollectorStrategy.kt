/*
 * Each strategy implements ContextCollector by delegating to the collector passed to it, so a
 * strategy value can be used directly as a collector.
 */
package com.intellij.ml.llm.text.completion.cloud.context

import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector

/**
 * Strategies to include additional context into the main prompt.
 */
enum class TextContextCollectorStrategy(collectorDelegate: ContextCollector) : ContextCollector by collectorDelegate {
  /**
   * Adds nothing beyond the main prompt, through the empty collector.
   */
  File(ContextCollector.EMPTY),
  /**
   * Adds context from recently viewed files through RecentlyViewedContextCollector.
   */
  Recent(RecentlyViewedContextCollector)
}
