// Stand-in for the C/C++ plug-in's language.
package com.jetbrains.cidr.lang

import com.intellij.lang.Language

object OCLanguage {
  @JvmStatic fun getInstance(): Language = Language.findLanguageByID("ObjectiveC")!!
}
