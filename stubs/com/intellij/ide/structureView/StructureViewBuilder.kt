// Stand-in for the IDE's structure view: a builder per file editor gives the model whose root tree the Structure tool window shows.
package com.intellij.ide.structureView

import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.editor.Editor

interface StructureViewBuilder

interface StructureViewTreeElement : TreeElement {
  fun getValue(): Any?
}

interface StructureViewModel {
  fun getRoot(): StructureViewTreeElement
}

/** A builder whose view shows the tree of a model. */
abstract class TreeBasedStructureViewBuilder : StructureViewBuilder {
  abstract fun createStructureViewModel(editor: Editor?): StructureViewModel
}
