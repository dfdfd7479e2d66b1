// Stand-in for the SQL plug-in's language.
package com.intellij.sql.psi

import com.intellij.lang.Language

class SqlLanguage private constructor() : Language("SQL") {
  companion object {
    @JvmField val INSTANCE: Language = findLanguageByID("SQL") ?: SqlLanguage()
  }
}
