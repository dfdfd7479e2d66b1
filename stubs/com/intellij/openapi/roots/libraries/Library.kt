// Stand-in for the IDE's libraries: a named entry of a module's dependencies.
package com.intellij.openapi.roots.libraries

interface Library {
  val name: String?
  val presentableName: String get() = name ?: "<unnamed>"
}

/** The properties that a library kind keeps about a library. */
abstract class LibraryProperties<T>
