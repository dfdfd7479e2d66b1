// Stand-in for the IDE's UI DSL predicate helpers: predicates over a state flow, and their combinations.
package com.intellij.ui.layout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Follows the flow's values for as long as [scope] lives. */
fun <T> StateFlow<T>.predicate(scope: CoroutineScope, predicate: (T) -> Boolean): ComponentPredicate {
  val flow = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = predicate(flow.value)
    override fun addListener(listener: (Boolean) -> Unit) {
      scope.launch { flow.collect { listener(predicate(it)) } }
    }
  }
}

infix fun ComponentPredicate.and(other: ComponentPredicate): ComponentPredicate {
  val first = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = first() && other()
    override fun addListener(listener: (Boolean) -> Unit) {
      first.addListener { listener(invoke()) }
      other.addListener { listener(invoke()) }
    }
  }
}

fun ComponentPredicate.not(): ComponentPredicate {
  val original = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = !original()
    override fun addListener(listener: (Boolean) -> Unit) = original.addListener { listener(!it) }
  }
}
