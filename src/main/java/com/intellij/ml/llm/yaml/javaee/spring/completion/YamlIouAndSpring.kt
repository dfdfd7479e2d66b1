/*
 * Registers a YAML context collector that runs the YamlIou and Spring collectors together under
 * one name, with order 1.
 */
package com.intellij.ml.llm.yaml.javaee.spring.completion

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CombinedCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.yaml.completion.context.YamlContextCollector
import com.intellij.ml.llm.yaml.completion.context.YamlIou

class YamlIouAndSpring: YamlContextCollector {
  override val name = "IouAndSpring"
  /**
   * Being a getter, this builds a new combined collector on every access.
   */
  override val collector: ContextCollector get() = CombinedCollector(name, listOf(
    YamlIou(),
    YamlSpring()
  ))

  override val order = 1
}
