// Stand-in for the vendor's code-files library: programming languages by file extension.
package ai.grazie.code.files.model

data class Language(val id: String, val extensions: Set<String>) {
  companion object {
    val YAML: Language = Language("YAML", setOf("yaml", "yml"))

    /** The language of [id] with its id in lower case as its one extension. */
    fun createLanguage(id: String): Language = Language(id, setOf(id.lowercase()))
  }
}

class LanguageSet(val languages: Set<Language>) {
  constructor(vararg languages: Language) : this(languages.toSet())

  companion object {
    fun of(vararg languages: Language): LanguageSet = LanguageSet(*languages)
  }

  operator fun contains(extension: String?): Boolean = languages.any { extension in it.extensions }
}
