// Stand-in for the IDE's supplier interface.
package com.intellij.util

fun interface Producer<T> {
  fun produce(): T?
}
