/*
 * Wraps the shared intersectionOverUnion strategy for YAML. YamlCloudCompletionKit also builds it
 * as its fallback, and order 3 is the lowest among these collectors.
 */
package com.intellij.ml.llm.yaml.completion.context

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector

class YamlIou : YamlContextCollector {
  override val name: String = "Iou"
  override val order: Int = 3
  override val collector: ContextCollector = CodeEngineCommonStrategies.intersectionOverUnion(supportedLanguages)
}
