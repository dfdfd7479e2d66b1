// Stand-in for the IDE's Computable.
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}
