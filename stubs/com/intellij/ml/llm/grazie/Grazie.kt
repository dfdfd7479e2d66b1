// Stand-in for the AI core plug-in's LLM service environment: this machine's stand-in service is no staging one.
package com.intellij.ml.llm.grazie

val grazieIsStaging: Boolean
  get() = false
