// Stand-in for the Sass plug-in's SCSS language.
package org.jetbrains.plugins.scss

import com.intellij.lang.Language

object SCSSLanguage {
  /** The language as the host registers it, under id "SCSS", a dialect of CSS. */
  @JvmField val INSTANCE: Language = Language.findLanguageByID("SCSS")!!
}
