// Stand-in for the JSON plug-in's language.
package com.intellij.json

import com.intellij.lang.Language

class JsonLanguage private constructor() : Language("JSON") {
  companion object {
    @JvmField val INSTANCE: Language = findLanguageByID("JSON") ?: JsonLanguage()
  }
}
