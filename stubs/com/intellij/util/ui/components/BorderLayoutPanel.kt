// Stand-in for the IDE's border layout panel.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import javax.swing.JPanel

open class BorderLayoutPanel : JPanel(BorderLayout()) {
  fun addToCenter(component: java.awt.Component): BorderLayoutPanel = apply { add(component, BorderLayout.CENTER) }
  fun addToLeft(component: java.awt.Component): BorderLayoutPanel = apply { add(component, BorderLayout.WEST) }
  fun addToRight(component: java.awt.Component): BorderLayoutPanel = apply { add(component, BorderLayout.EAST) }
  fun addToBottom(component: java.awt.Component): BorderLayoutPanel = apply { add(component, BorderLayout.SOUTH) }
}
