// Stand-in for the IDE's icon set: blank icons of the usual size.
package com.intellij.icons

import javax.swing.Icon

/**
 * The IDE's icons paint loaded images. This paintIcon ignores its arguments and draws nothing.
 */
private class BlankIcon : Icon {
  override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
}

object AllIcons {
  @JvmField val Empty: Icon = BlankIcon()
  @JvmField val Stub: Icon = BlankIcon()

  object Ide {
    @JvmField val Gift: Icon = BlankIcon()
  }

  object Run {
    @JvmField val ShowIgnored: Icon = BlankIcon()
  }

  object General {
    @JvmField val GreenCheckmark: Icon = BlankIcon()
    @JvmField val History: Icon = BlankIcon()
    @JvmField val Warning: Icon = BlankIcon()
    @JvmField val Beta: Icon = BlankIcon()
    @JvmField val ShowInfos: Icon = BlankIcon()
  }

  object Actions {
    @JvmField val More: Icon = BlankIcon()
    @JvmField val Edit: Icon = BlankIcon()
    @JvmField val Checked: Icon = BlankIcon()
    @JvmField val Upload: Icon = BlankIcon()
  }
}
