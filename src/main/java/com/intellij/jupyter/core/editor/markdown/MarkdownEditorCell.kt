package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.visualization.ui.EditorCellExtension
import com.intellij.openapi.observable.properties.AtomicBooleanProperty

/** A markdown cell's part in the notebook's outline: the section its heading opens, which can be folded. */
class MarkdownEditorCell : EditorCellExtension {
  val sectionFolded: AtomicBooleanProperty = AtomicBooleanProperty(false)

  /**
   * Never null here. Every markdown cell has a section, and folding it only sets sectionFolded.
   */
  val section: Section? = Section()

  inner class Section {
    fun fold() = sectionFolded.set(true)
    fun unfold() = sectionFolded.set(false)
  }
}
