// Stand-in for the IDE's Language: languages are made on first use of their id, as the host's language plug-ins would register them.
package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

open class Language {
  val id: String
  val baseLanguage: Language?

  protected constructor(id: String, vararg mimeTypes: String) : this(null, id)

  protected constructor(baseLanguage: Language?, id: String, vararg mimeTypes: String) {
    this.id = id
    this.baseLanguage = baseLanguage
    // A second language with an id already taken is silently left out here, so lookups keep the
    // first; the IDE reports an error instead.
    registered.putIfAbsent(id, this)
  }

  open val displayName: String get() = id
  open val associatedFileType: com.intellij.openapi.fileTypes.LanguageFileType? get() = null
  val dialects: List<Language> get() = registered.values.filter { it.baseLanguage == this }

  fun isKindOf(another: Language): Boolean {
    var l: Language? = this
    while (l != null) { if (l == another) return true; l = l.baseLanguage }
    return false
  }

  fun isKindOf(anotherLanguageId: String): Boolean = findLanguageByID(anotherLanguageId)?.let { isKindOf(it) } ?: false

  override fun toString(): String = "Language: $id"

  private class Registered(id: String, base: Language?) : Language(base, id)

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    /** The ids of the languages that the host's plug-ins bring, with the language each one extends. */
    private val known = mapOf(
      "Python" to null, "kotlin" to null, "JAVA" to null, "JavaScript" to null, "TypeScript" to "JavaScript",
      "JSX Harmony" to "JavaScript", "TypeScript JSX" to "TypeScript", "ECMAScript 6" to "JavaScript", "go" to null,
      "Rust" to null, "ruby" to null, "PHP" to null, "C#" to null, "ObjectiveC" to null, "CSS" to null, "SCSS" to "CSS", "SASS" to "CSS",
      "LESS" to "CSS", "HTML" to "XML", "XML" to null, "XHTML" to "HTML", "JSON" to null, "yaml" to null, "SQL" to null,
      "Markdown" to null, "Jupyter" to "Python", "TOML" to null, "Scala" to null, "Swift" to null, "Shell Script" to null,
      "HCL-Terraform" to null, "RBS" to null, "Razor" to null, "TerminalPrompt" to null, "go.mod" to null, "Groovy" to null, "Dart" to null, "Vue" to "HTML",
    )

    @JvmField val ANY: Language = Registered("", null)

    @JvmStatic
    fun findLanguageByID(id: String?): Language? {
      if (id == null) return null
      registered[id]?.let { return it }
      if (id == "TEXT") return com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE
      // The IDE finds only languages already made; here an id from the table is made on first
      // lookup, after its base language.
      if (id !in known) return null
      val base = known[id]?.let { findLanguageByID(it) }
      return registered[id] ?: Registered(id, base)
    }

    @JvmStatic
    /** Every language the host's plug-ins bring is registered, as at the IDE's start. */
    fun getRegisteredLanguages(): Collection<Language> = known.keys.forEach { findLanguageByID(it) }.let { registered.values }

    @JvmStatic
    fun <T : Language> findInstance(clazz: Class<T>): T = registered.values.filterIsInstance(clazz).first()
  }
}
