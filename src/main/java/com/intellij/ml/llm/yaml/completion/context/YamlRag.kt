/*
 * Wraps the shared fullLineRag strategy for YAML under the name Rag; order 4 places it after
 * YamlIou in default selection.
 */
package com.intellij.ml.llm.yaml.completion.context

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector

class YamlRag : YamlContextCollector {
  override val name: String = "Rag"
  override val order: Int = 4
  override val collector: ContextCollector = CodeEngineCommonStrategies.fullLineRag(supportedLanguages)
}
