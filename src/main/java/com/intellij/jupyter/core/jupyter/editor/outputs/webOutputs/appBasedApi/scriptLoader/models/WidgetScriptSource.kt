package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

/** Where a widget's script is loaded from. */
class WidgetScriptSource(val source: Source, val url: String) {
  /**
   * Which place url points to.
   */
  enum class Source { BUNDLED, CDN, KERNEL }
}
