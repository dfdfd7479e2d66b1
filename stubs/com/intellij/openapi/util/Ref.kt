// Stand-in for the platform's mutable holder of one value.
package com.intellij.openapi.util

class Ref<T>(private var value: T? = null) {
  fun get(): T? = value
  fun set(value: T?) { this.value = value }
}
