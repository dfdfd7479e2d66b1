// Stand-in for the Sass plug-in's language of the indented syntax.
package org.jetbrains.plugins.sass

import com.intellij.lang.Language

object SASSLanguage {
  /** The language as the host registers it, under id "SASS", a dialect of CSS. */
  @JvmField val INSTANCE: Language = Language.findLanguageByID("SASS")!!
}
