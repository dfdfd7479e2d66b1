/*
 * Exposes the Spring context collector through the YAML collector interface, with order 10.
 */
package com.intellij.ml.llm.yaml.javaee.spring.completion

import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.javaee.spring.completion.context.SpringContextCollector
import com.intellij.ml.llm.yaml.completion.context.YamlContextCollector

class YamlSpring: YamlContextCollector {
  override val name = "SpringContextCollector"
  /**
   * Being a getter, this creates a new SpringContextCollector on each access.
   */
  override val collector: ContextCollector get() = SpringContextCollector()
  override val order = 10
}
