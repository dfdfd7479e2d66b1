// Stand-in for the Ruby (RBS) plug-in's language.
package com.intellij.ruby.rbs.frontback

import com.intellij.lang.Language

object RbsLanguage {
  @JvmStatic fun getInstance(): Language = Language.findLanguageByID("RBS")!!
}
