// Stand-in for the IDE's HTML language.
package com.intellij.lang.html

import com.intellij.lang.Language

object HTMLLanguage {
  /** The language as the host registers it, under id "HTML". */
  @JvmField val INSTANCE: Language = Language.findLanguageByID("HTML")!!
}
