// Stand-in for the IDE's observable properties: atomic values with change listeners.
package com.intellij.openapi.observable.properties

interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(listener: (T) -> Unit)
  /** Listens until [parentDisposable] is disposed. */
  fun afterChange(parentDisposable: com.intellij.openapi.Disposable, listener: (T) -> Unit) = afterChange(listener)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}

interface MutableBooleanProperty : ObservableMutableProperty<Boolean>

/**
 * Listeners are never removed here, even those added with a parent disposable.
 */
open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  @Volatile private var value: T = initial
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value
  override fun set(value: T) {
    this.value = value
    listeners.forEach { it(value) }
  }
  override fun afterChange(listener: (T) -> Unit) { listeners += listener }
}

class AtomicBooleanProperty(initial: Boolean) : AtomicProperty<Boolean>(initial), MutableBooleanProperty

/** Calls [listener] after each change of [property]. */
fun <T> whenPropertyChanged(property: ObservableProperty<T>, listener: (T) -> Unit) = property.afterChange(listener)
