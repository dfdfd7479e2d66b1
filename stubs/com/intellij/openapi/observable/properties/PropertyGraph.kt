// Stand-in for the IDE's property graph: properties that follow the ones they depend on.
package com.intellij.openapi.observable.properties

interface GraphProperty<T> : ObservableMutableProperty<T> {
  /** Sets this property from [update] after each change of [parent]. */
  fun dependsOn(parent: ObservableProperty<*>, update: () -> T)
}

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = object : AtomicProperty<T>(initial), GraphProperty<T> {
    // Follows the parent even after a direct set; the IDE's graph stops following then.
    override fun dependsOn(parent: ObservableProperty<*>, update: () -> T) = parent.afterChange { set(update()) }
  }
}
