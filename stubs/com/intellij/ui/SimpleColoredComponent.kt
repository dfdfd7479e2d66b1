// Stand-in for the IDE's colored text component: fragments of text with their own attributes.
package com.intellij.ui

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font
import javax.swing.JLabel

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN: Int = Font.PLAIN
    const val STYLE_BOLD: Int = Font.BOLD
    const val STYLE_ITALIC: Int = Font.ITALIC
    @JvmField val REGULAR_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val GRAYED_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField val GRAY_ATTRIBUTES: SimpleTextAttributes = GRAYED_ATTRIBUTES
    @JvmField val ERROR_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(STYLE_PLAIN, Color.RED)

    @JvmStatic fun fromTextAttributes(attributes: TextAttributes?): SimpleTextAttributes =
      SimpleTextAttributes(attributes?.fontType ?: STYLE_PLAIN, attributes?.foregroundColor)
  }
}

/** Shows its fragments one after another as HTML. */
open class SimpleColoredComponent : JLabel() {
  private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()

  /** The plain text of the fragments. */
  val fragmentsText: String get() = fragments.joinToString("") { it.first }

  fun append(fragment: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES): SimpleColoredComponent {
    fragments += fragment to attributes
    update()
    return this
  }

  fun clear() {
    fragments.clear()
    update()
  }

  private fun update() {
    text = fragments.joinToString("", "<html>", "</html>") { (t, a) ->
      val escaped = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
      val colored = a.fgColor?.let { "<font color=\"#%06x\">$escaped</font>".format(it.rgb and 0xFFFFFF) } ?: escaped
      // Only bold is turned into markup here, so fragments styled STYLE_ITALIC show upright,
      // unlike the IDE's component, which draws them in italics.
      if (a.style and Font.BOLD != 0) "<b>$colored</b>" else colored
    }
  }
}

/** A split pane with a thin divider. */
open class OnePixelSplitter(vertical: Boolean, proportion: Float) :
  javax.swing.JSplitPane(if (vertical) javax.swing.JSplitPane.VERTICAL_SPLIT else javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
  /**
   * resizeWeight only shares out extra space, so the first component does not start at the given
   * proportion as it does in the IDE's splitter.
   */
  init { resizeWeight = proportion.toDouble(); dividerSize = 1 }

  var firstComponent: java.awt.Component?
    get() = leftComponent
    set(value) { leftComponent = value }

  var secondComponent: java.awt.Component?
    get() = rightComponent
    set(value) { rightComponent = value }
}
