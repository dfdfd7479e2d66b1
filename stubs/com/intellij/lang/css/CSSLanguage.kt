// Stand-in for the CSS plug-in's language.
package com.intellij.lang.css

import com.intellij.lang.Language

class CSSLanguage private constructor() : Language("CSS") {
  companion object {
    @JvmField val INSTANCE: Language = findLanguageByID("CSS") ?: CSSLanguage()
  }
}
