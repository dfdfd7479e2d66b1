// Stand-in for the IDE's UI helpers.
package com.intellij.util.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

object JBUI {
  object Borders {
    /**
     * Nothing is scaled here: the IDE's borders multiply these sizes by the UI scale, but here
     * they stay as given.
     */
    @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): JBEmptyBorder = JBEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
    @JvmStatic fun empty(): JBEmptyBorder = JBEmptyBorder(0, 0, 0, 0)
    @JvmStatic fun empty(offsets: Int): JBEmptyBorder = JBEmptyBorder(offsets, offsets, offsets, offsets)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): JBEmptyBorder = JBEmptyBorder(top, left, bottom, right)
    @JvmStatic fun emptyTop(offset: Int): JBEmptyBorder = JBEmptyBorder(offset, 0, 0, 0)
    @JvmStatic fun emptyLeft(offset: Int): javax.swing.border.Border = javax.swing.BorderFactory.createEmptyBorder(0, offset, 0, 0)
  }

  @JvmStatic fun emptyInsets(): java.awt.Insets = java.awt.Insets(0, 0, 0, 0)

  object CurrentTheme {
    object Popup {
      object Selection {
        @JvmField val LEFT_RIGHT_INSET: JBValue = JBValue(8)
        @JvmStatic fun innerInsets(): java.awt.Insets = java.awt.Insets(0, 4, 0, 4)
      }
    }

    object ContextHelp {
      @JvmField val FOREGROUND: java.awt.Color = java.awt.Color.GRAY
    }
  }

  object Panels {
    @JvmStatic fun simplePanel(center: JComponent): JPanel = JPanel(BorderLayout()).apply { add(center, BorderLayout.CENTER) }
  }
}

/** A size in unscaled pixels: this stand-in does not scale. */
class JBValue(private val value: Int) {
  fun get(): Int = value
}

/** A size in unscaled pixels. */
class JBDimension(width: Int, height: Int) : java.awt.Dimension(width, height)
