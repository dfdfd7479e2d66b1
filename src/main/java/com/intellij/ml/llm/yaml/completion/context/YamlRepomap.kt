/*
 * Wraps the shared repomap strategy, which takes no language set, under the name Repomap; order 7
 * is the highest among these collectors.
 */
package com.intellij.ml.llm.yaml.completion.context

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector

class YamlRepomap : YamlContextCollector {
  override val name = "Repomap"
  override val order = 7
  override val collector: ContextCollector = CodeEngineCommonStrategies.repomap()
}
