// Stand-in for the IDE's inline banner: a message with action links in a row.
package com.intellij.ui

import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class InlineBanner(message: String) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  private val label = JLabel(message).also { add(it) }

  fun setIcon(icon: Icon?): InlineBanner = apply { label.icon = icon }

  fun addAction(name: String, action: () -> Unit): InlineBanner = apply { add(JButton(name).apply { addActionListener { action() } }) }

  /**
   * Ignored here; the IDE's banner shows or hides its close button.
   */
  fun showCloseButton(show: Boolean) {}
}

/** An HTML page that plays a video in the embedded browser. */
object WebAnimationUtils {
  @JvmStatic fun createVideoHtmlPageWithUrl(url: String, background: java.awt.Color?, onVideoError: String? = null): String =
    "<html><body><video src=\"$url\" autoplay loop muted></video></body></html>"
}

/** Client properties of Swing components. */
object ClientProperty {
  @JvmStatic fun put(component: javax.swing.JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)
}

object ExperimentalUI {
  @JvmStatic fun isNewUI(): Boolean = true
}
