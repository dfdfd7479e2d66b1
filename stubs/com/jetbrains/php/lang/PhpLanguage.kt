// Stand-in for the PHP plug-in's language.
package com.jetbrains.php.lang

import com.intellij.lang.Language

object PhpLanguage {
  @JvmField val INSTANCE: Language = Language.findLanguageByID("PHP")!!
}
