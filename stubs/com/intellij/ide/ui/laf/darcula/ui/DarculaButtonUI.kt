// Stand-in for the IDE's button look: the client property key of a default-styled button.
package com.intellij.ide.ui.laf.darcula.ui

object DarculaButtonUI {
  const val DEFAULT_STYLE_KEY: String = "JButton.defaultStyle"
}
