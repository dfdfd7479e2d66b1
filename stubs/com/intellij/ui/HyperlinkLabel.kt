// Stand-in for the IDE's hyperlink label: a link text whose listeners are told when it is clicked.
package com.intellij.ui

import javax.swing.JLabel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class HyperlinkLabel(text: String) : JLabel(text) {
  private val hyperlinkListeners = java.util.concurrent.CopyOnWriteArrayList<HyperlinkListener>()

  init {
    addMouseListener(object : java.awt.event.MouseAdapter() {
      override fun mouseClicked(e: java.awt.event.MouseEvent) {
        val event = HyperlinkEvent(this@HyperlinkLabel, HyperlinkEvent.EventType.ACTIVATED, null, getText())
        hyperlinkListeners.forEach { it.hyperlinkUpdate(event) }
      }
    })
  }

  fun addHyperlinkListener(listener: HyperlinkListener) {
    hyperlinkListeners += listener
  }
}
