// Stand-in for the YAML plug-in's language.
package org.jetbrains.yaml

import com.intellij.lang.Language

class YAMLLanguage private constructor() : Language("yaml") {
  companion object {
    @JvmField val INSTANCE: Language = findLanguageByID("yaml") ?: YAMLLanguage()
  }
}
