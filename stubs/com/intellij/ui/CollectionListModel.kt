// Stand-in for the IDE's list model over a mutable list of items.
package com.intellij.ui

import javax.swing.AbstractListModel

open class CollectionListModel<T>(items: Collection<T> = emptyList()) : AbstractListModel<T>() {
  private val list = items.toMutableList()

  /**
   * A copy here, so it does not follow later changes, unlike the IDE's model, which returns a
   * read-only view of its list.
   */
  val items: List<T> get() = list.toList()

  override fun getSize(): Int = list.size
  override fun getElementAt(index: Int): T = list[index]

  fun add(element: T) = add(list.size, element)

  fun add(index: Int, element: T) {
    list.add(index, element)
    fireIntervalAdded(this, index, index)
  }

  fun remove(element: T) {
    val index = list.indexOf(element)
    if (index < 0) return
    list.removeAt(index)
    fireIntervalRemoved(this, index, index)
  }

  fun removeAll() {
    val size = list.size
    list.clear()
    if (size > 0) fireIntervalRemoved(this, 0, size - 1)
  }

  fun replaceAll(elements: List<T>) {
    removeAll()
    list.addAll(elements)
    if (elements.isNotEmpty()) fireIntervalAdded(this, 0, elements.size - 1)
  }
}
