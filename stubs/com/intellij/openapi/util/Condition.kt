// Stand-in for the IDE's predicate interface.
package com.intellij.openapi.util

fun interface Condition<T> {
  fun value(t: T): Boolean
}
