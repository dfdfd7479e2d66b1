// Stand-in for the IDE's per-language extensions: registrations of an extension point with a language attribute.
package com.intellij.lang

import com.intellij.openapi.extensions.Extensions
import host.Host
import host.Registration

/** One registration: its language id and the object it creates. */
class LanguageExtensionPoint<T>(val language: String, private val registration: Registration) {
  @Suppress("UNCHECKED_CAST")
  val instance: T by lazy {
    registration["implementationClass"]?.let { Host.instantiate(Host.loadClass(it), null) as T } ?: Extensions.create(registration, null) as T
  }
}

open class LanguageExtension<T : Any>(val name: String) {
  class Point<T>(val extensions: List<LanguageExtensionPoint<T>>)

  val point: Point<T>? get() = Point(points)

  private val points: List<LanguageExtensionPoint<T>> by lazy {
    Host.registrationsOf(name).map { LanguageExtensionPoint(it["language"].orEmpty(), it) }
  }

  /** The extensions registered for the language itself; a dialect without its own gets its base language's. */
  fun allForLanguage(language: Language): List<T> {
    var current: Language? = language
    while (current != null) {
      val own = points.filter { it.language == current!!.id }.map { it.instance }
      if (own.isNotEmpty()) return own
      current = current.baseLanguage
    }
    return emptyList()
  }

  /** The language's extensions followed by those registered for any language. */
  fun allForLanguageOrAny(language: Language): List<T> =
    allForLanguage(language) + points.filter { it.language.isEmpty() || it.language == Language.ANY.id }.map { it.instance }

  fun forLanguage(language: Language): T? = allForLanguage(language).firstOrNull()
}
