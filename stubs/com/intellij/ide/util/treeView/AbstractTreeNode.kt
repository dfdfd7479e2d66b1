// Stand-in for the IDE's tree nodes: a value with children and a presentation that update() recomputes.
package com.intellij.ide.util.treeView

import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes

abstract class PresentableNodeDescriptor {
  /** A piece of a row's text with its own attributes. */
  class ColoredFragment(val text: String, val attributes: SimpleTextAttributes)
}

abstract class AbstractTreeNode<T>(val project: Project, val value: T) : PresentableNodeDescriptor() {
  var presentation: PresentationData = PresentationData()
    private set

  abstract fun getChildren(): Collection<AbstractTreeNode<*>>
  protected abstract fun update(presentation: PresentationData)

  /** Recomputes the presentation of this node. */
  fun update() {
    presentation = PresentationData().also { update(it) }
  }

  open fun isAlwaysLeaf(): Boolean = false
  open fun expandOnDoubleClick(): Boolean = true
  open fun canNavigate(): Boolean = false
  open fun navigate(requestFocus: Boolean) {}
}
