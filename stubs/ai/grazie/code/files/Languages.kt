// Stand-in for the vendor's code-files library: programming languages by file extension.
package ai.grazie.code.files.model

data class Language(val id: String, val extensions: Set<String>)

class LanguageSet(val languages: Set<Language>) {
  constructor(vararg languages: Language) : this(languages.toSet())

  operator fun contains(extension: String?): Boolean = languages.any { extension in it.extensions }
}
