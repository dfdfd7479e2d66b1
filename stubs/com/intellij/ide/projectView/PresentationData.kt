// Stand-in for the IDE's tree-node presentation: the text fragments and icon a tree row shows.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

class PresentationData {
  var presentableText: String? = null
  var icon: Icon? = null
    private set
  val coloredText: MutableList<PresentableNodeDescriptor.ColoredFragment> = mutableListOf()

  @JvmName("changeIcon") fun setIcon(icon: Icon?) { this.icon = icon }
  fun addText(text: String?, attributes: SimpleTextAttributes) = addText(PresentableNodeDescriptor.ColoredFragment(text.orEmpty(), attributes))
  fun addText(fragment: PresentableNodeDescriptor.ColoredFragment) { coloredText += fragment }

  /** The row as it reads: the fragments, or the plain text when there are none. */
  override fun toString(): String = coloredText.takeIf { it.isNotEmpty() }?.joinToString("") { it.text } ?: presentableText.orEmpty()
}

/** The project view's display options. */
interface ViewSettings
