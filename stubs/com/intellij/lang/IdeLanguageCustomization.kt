// Stand-in for the IDE's primary languages: this stand-in IDE has none of its own.
package com.intellij.lang

class IdeLanguageCustomization {
  val primaryIdeLanguages: List<Language> get() = emptyList()

  companion object {
    @JvmStatic
    fun getInstance(): IdeLanguageCustomization = IdeLanguageCustomization()
  }
}
