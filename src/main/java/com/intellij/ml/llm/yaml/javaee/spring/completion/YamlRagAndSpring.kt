/*
 * Registers a YAML context collector that runs the YamlRag and Spring collectors together under
 * one name, with order 2.
 */
package com.intellij.ml.llm.yaml.javaee.spring.completion

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CombinedCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.yaml.completion.context.YamlContextCollector
import com.intellij.ml.llm.yaml.completion.context.YamlRag

class YamlRagAndSpring: YamlContextCollector {
  override val name = "RagAndSpring"
  /**
   * Being a getter, this builds a new combined collector on every access.
   */
  override val collector: ContextCollector get() = CombinedCollector(name, listOf(
    YamlRag(),
    YamlSpring()
  ))
  override val order = 2
}
