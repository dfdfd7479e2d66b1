/*
 * Can be selected by the name File; it wraps ContextCollector.EMPTY and ranks after orders 3 to 5
 * in default selection.
 */
package com.intellij.ml.llm.yaml.completion.context

import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector

class YamlFile : YamlContextCollector {
  override val name =  "File"
  override val order =  6
  override val collector: ContextCollector = ContextCollector.EMPTY
}
