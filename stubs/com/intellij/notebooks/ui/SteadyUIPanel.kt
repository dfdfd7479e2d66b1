// Stand-in for the notebook UI layer's panel whose look (UI delegate) stays the one it was made with.
package com.intellij.notebooks.ui

import javax.swing.JPanel
import javax.swing.plaf.PanelUI

open class SteadyUIPanel(private val steadyUi: PanelUI) : JPanel() {
  init {
    super.setUI(steadyUi)
  }

  override fun updateUI() {
    @Suppress("SENSELESS_COMPARISON")
    if (steadyUi != null) super.setUI(steadyUi) else super.updateUI()
  }
}
