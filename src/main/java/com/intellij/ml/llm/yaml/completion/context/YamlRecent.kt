/*
 * Exposes the shared RecentlyViewedContextCollector under the name Recent; order 5 ranks it after
 * YamlRag and before YamlFile in default selection.
 */
package com.intellij.ml.llm.yaml.completion.context

import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector

internal class YamlRecent : YamlContextCollector {
  override val name: String = "Recent"
  override val order: Int = 5
  override val collector: ContextCollector = RecentlyViewedContextCollector
}
