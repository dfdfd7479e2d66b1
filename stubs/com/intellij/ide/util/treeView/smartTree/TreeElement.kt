// Stand-in for the IDE's element of a structure tree.
package com.intellij.ide.util.treeView.smartTree

import com.intellij.navigation.ItemPresentation

interface TreeElement {
  fun getPresentation(): ItemPresentation
  fun getChildren(): Array<TreeElement>
}
