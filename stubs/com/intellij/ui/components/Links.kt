// Stand-in for the IDE's link, disclosure and HTML components: plain Swing buttons and editor panes.
package com.intellij.ui.components

import com.intellij.util.ui.ExtendableHTMLViewFactory
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JEditorPane

/** A link that runs its action when clicked. */
class ActionLink(text: String, action: (ActionEvent) -> Unit) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    addActionListener(action)
  }
}

/** A button that leads on to a page (an arrow at its end). */
class DisclosureButton : JButton() {
  companion object {
    @JvmStatic fun createSmallButton(): DisclosureButton = DisclosureButton()
  }
}

class JBHtmlPaneStyleConfiguration

class JBHtmlPaneConfiguration(init: Builder.() -> Unit = {}) {
  internal val builder = Builder().apply(init)

  class Builder {
    var styleSheet: String = ""
    fun customStyleSheet(css: String) { styleSheet += css }
    fun extensions(vararg extensions: ExtendableHTMLViewFactory.Extension) {}
  }
}

/** An HTML text pane. */
class JBHtmlPane(styleConfiguration: JBHtmlPaneStyleConfiguration, paneConfiguration: JBHtmlPaneConfiguration) : JEditorPane("text/html", "") {
  /**
   * Both configurations are ignored, unlike the IDE's pane, which applies their style sheet.
   */
  init {
    isEditable = false
  }
}
