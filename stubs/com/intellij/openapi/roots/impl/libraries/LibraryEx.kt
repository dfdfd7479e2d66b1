// Stand-in for the IDE's library implementation with its kind's properties.
package com.intellij.openapi.roots.impl.libraries

import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryProperties

class LibraryEx(override val name: String?, val properties: LibraryProperties<*>? = null) : Library {
  val isDisposed: Boolean get() = false
  override fun toString(): String = "Library($name)"
}
