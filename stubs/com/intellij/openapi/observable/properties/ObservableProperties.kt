// Stand-in for the IDE's observable properties: a value that tells its listeners when it is set.
package com.intellij.openapi.observable.properties

interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}

interface MutableBooleanProperty : ObservableMutableProperty<Boolean> {
  fun set() = set(true)
  fun reset() = set(false)
}
