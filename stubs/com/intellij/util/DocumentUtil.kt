// Stand-in for the IDE's document helpers.
package com.intellij.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

object DocumentUtil {
  /** Whether only white space follows [offset] on its line. */
  @JvmStatic fun isAtLineEnd(offset: Int, document: Document): Boolean =
    document.text.substring(offset, document.getLineEndOffset(document.getLineNumber(offset))).isBlank()
  @JvmStatic fun getLineTextRange(document: Document, line: Int): TextRange = TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))
}
