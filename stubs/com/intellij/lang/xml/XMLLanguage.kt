// Stand-in for the IDE's XML language.
package com.intellij.lang.xml

import com.intellij.lang.Language

object XMLLanguage {
  /**
   * This stub looks the language up by the ID XML and throws when none is registered, while the
   * IDE's XMLLanguage creates its INSTANCE itself.
   */
  @JvmField val INSTANCE: Language = Language.findLanguageByID("XML")!!
}
