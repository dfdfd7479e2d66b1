/*
 * Gives the Jupyter icon constants as @JvmField fields, so Java code reads them as static fields.
 * Each one is a separate BlankIcon.
 */
package com.intellij.notebooks.jupyter.core.icons

import javax.swing.Icon

/** A blank icon of the usual size: the plug-in's pictures are not part of this code. */
private class BlankIcon : Icon {
  /**
   * Painting does nothing, but the icon still reports 16 by 16, so layouts reserve its space.
   */
  override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
}

object JupyterCoreIcons {
  @JvmField val ImportDataCell: Icon = BlankIcon()
  @JvmField val JupyterNotebook: Icon = BlankIcon()
  @JvmField val JupyterToolWindow: Icon = BlankIcon()
  @JvmField val ResultIncorrect: Icon = BlankIcon()

  object Server {
    @JvmField val Jupyter: Icon = BlankIcon()
    @JvmField val Jupyter_stopped: Icon = BlankIcon()
    @JvmField val Jupyter_waiting: Icon = BlankIcon()
    @JvmField val Jupyter_busy: Icon = BlankIcon()
    @JvmField val Jupyter_error: Icon = BlankIcon()
  }
}
