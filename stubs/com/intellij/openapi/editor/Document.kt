// Stand-in for the IDE's Document and its listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence get() = text
  val immutableCharSequence: CharSequence get() = text
  val textLength: Int get() = text.length
  val lineCount: Int
  val modificationStamp: Long
  /**
   * Always true by default, unlike the IDE, where a read-only document reports false.
   */
  val isWritable: Boolean get() = true

  fun getText(range: TextRange): String = range.substring(text)
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(startOffset: Int, endOffset: Int)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)
  fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener)
  fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener, parentDisposable: Disposable)
  fun removeDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener)
  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker
}

interface RangeMarker {
  val startOffset: Int
  val endOffset: Int
  val isValid: Boolean
  val document: Document
  val textRange: TextRange get() = TextRange(startOffset, endOffset)
  fun dispose()
}
