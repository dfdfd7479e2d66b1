// Stand-in for the IDE's file type of module files (.iml).
package com.intellij.ide.highlighter

import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.fileTypes.LanguageFileType

class ModuleFileType private constructor() : LanguageFileType(XMLLanguage.INSTANCE, "IDEA_MODULE", "iml") {
  companion object {
    @JvmField val INSTANCE = ModuleFileType()
  }
}
