// Stand-in for the IDE's UI DSL ComponentPredicate: a boolean condition that tells listeners when it changes.
package com.intellij.ui.layout

abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)

  companion object {
    @JvmField val TRUE: ComponentPredicate = constant(true)
    @JvmField val FALSE: ComponentPredicate = constant(false)

    @JvmStatic fun fromObservableProperty(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): ComponentPredicate =
      object : ComponentPredicate() {
        override fun invoke(): Boolean = property.get()
        override fun addListener(listener: (Boolean) -> Unit) = property.afterChange(listener)
      }

    private fun constant(value: Boolean) = object : ComponentPredicate() {
      override fun invoke(): Boolean = value
      override fun addListener(listener: (Boolean) -> Unit) {}
    }
  }
}
