// Stand-in for the IDE's per-language identifier and keyword rules; a language without its own rules takes Java-like identifiers.
package com.intellij.lang

import com.intellij.openapi.project.Project

interface NamesValidator {
  fun isKeyword(name: String, project: Project?): Boolean
  fun isIdentifier(name: String, project: Project?): Boolean
}

object LanguageNamesValidation {
  private val pythonKeywords = setOf("False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue", "def",
                                     "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is",
                                     "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield")

  @JvmStatic fun forLanguage(language: Language): NamesValidator = object : NamesValidator {
    private val keywords = if (language.isKindOf("Python")) pythonKeywords else emptySet()
    override fun isKeyword(name: String, project: Project?): Boolean = name in keywords
    // A '$' is rejected here, unlike the IDE's default validator, which takes Java identifiers.
    override fun isIdentifier(name: String, project: Project?): Boolean =
      name.isNotEmpty() && (name[0].isLetter() || name[0] == '_') && name.all { it.isLetterOrDigit() || it == '_' } && !isKeyword(name, project)
  }
}
