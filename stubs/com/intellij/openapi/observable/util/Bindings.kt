// Stand-in for the IDE's observable utilities: derived properties and Swing bindings.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.util.Disposer
import com.intellij.ui.hover.ListHoverListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList

/** A read-only property that follows this one through [map]. */
fun <T, R> ObservableProperty<T>.transform(map: (T) -> R): ObservableProperty<R> {
  val source = this
  return object : ObservableProperty<R> {
    override fun get(): R = map(source.get())
    override fun afterChange(listener: (R) -> Unit) = source.afterChange { listener(map(it)) }
  }
}

fun <C : JComponent> C.bindVisible(property: ObservableProperty<Boolean>): C = apply {
  isVisible = property.get()
  property.afterChange { isVisible = it }
}

fun <C : JLabel> C.bind(property: ObservableProperty<String>): C = apply {
  text = property.get()
  property.afterChange { text = it }
}

/** Tells [listener] the item under the mouse until [parentDisposable] is disposed. */
fun JList<*>.addMouseHoverListener(parentDisposable: Disposable, listener: ListHoverListener) {
  val list = this
  val adapter = object : MouseAdapter() {
    override fun mouseMoved(e: MouseEvent) = listener.onHover(list, list.locationToIndex(e.point))
    override fun mouseClicked(e: MouseEvent) = listener.onClick(list, list.locationToIndex(e.point))
  }
  addMouseMotionListener(adapter)
  addMouseListener(adapter)
  Disposer.register(parentDisposable, Disposable { removeMouseMotionListener(adapter); removeMouseListener(adapter) })
}

/** Whether this property holds [value], following its changes. */
fun <T> ObservableProperty<T>.equalsTo(value: T): ObservableProperty<Boolean> = transform { it == value }

/** A read-only property computed by [compute], recomputed after each change of [properties]. */
fun <T> operation(vararg properties: ObservableProperty<*>, compute: () -> T): ObservableProperty<T> = object : ObservableProperty<T> {
  override fun get(): T = compute()
  override fun afterChange(listener: (T) -> Unit) = properties.forEach { property -> property.afterChange { listener(compute()) } }
}
