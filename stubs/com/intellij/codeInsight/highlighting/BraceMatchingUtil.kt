// Stand-in for the IDE's brace matching helpers: languages of this host register no brace tokens, so no pair matches.
package com.intellij.codeInsight.highlighting

import com.intellij.lang.BraceMatcher
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.tree.IElementType

object BraceMatchingUtil {
  @JvmStatic
  fun getBraceMatcher(fileType: FileType, lang: Language): BraceMatcher = object : BraceMatcher {
    override fun isPairBraces(lbraceType: IElementType, rbraceType: IElementType): Boolean = false
  }
}
