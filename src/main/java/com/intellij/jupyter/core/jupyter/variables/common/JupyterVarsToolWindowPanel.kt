package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.SimpleToolWindowPanel

/** The variables view of one notebook, shown in the variables tool window; a language's provider creates it. */
abstract class JupyterVarsToolWindowPanel : SimpleToolWindowPanel(true, true), Disposable {
  /** Loads the notebook's variables again and shows them. */
  abstract fun rebuildView()

  /**
   * Nothing to release here; subclasses that hold resources override it.
   */
  override fun dispose() {}
}
