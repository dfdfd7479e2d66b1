// Stand-in for the IDE's document implementation: text in memory with line offsets and listeners.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  /**
   * Carriage-return line ends are turned into line feeds here, while the IDE's DocumentImpl
   * rejects text that contains carriage returns.
   */
  private val content = StringBuilder(text.toString().replace("\r\n", "\n"))
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  override var modificationStamp: Long = 0
    private set

  override val text: String get() = content.toString()
  override val lineCount: Int get() = content.count { it == '\n' } + 1

  override fun getLineNumber(offset: Int): Int {
    var line = 0
    // An offset past the end counts as the end here, while the IDE throws for an offset outside
    // the text.
    for (i in 0 until minOf(offset, content.length)) if (content[i] == '\n') line++
    return line
  }

  override fun getLineStartOffset(line: Int): Int {
    if (line == 0) return 0
    var seen = 0
    for (i in content.indices) if (content[i] == '\n' && ++seen == line) return i + 1
    // A line number past the last line returns the text length here, while the IDE throws for a
    // line that doesn't exist.
    return content.length
  }

  override fun getLineEndOffset(line: Int): Int {
    val start = getLineStartOffset(line)
    val end = content.indexOf("\n", start)
    return if (end < 0) content.length else end
  }

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
  override fun setText(text: CharSequence) = replaceString(0, content.length, text)

  /**
   * Changes need no write action here, unlike the IDE, which asserts write access before any
   * change to a document.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = DocumentEvent(this, startOffset, content.substring(startOffset, endOffset), s)
    listeners.forEach { it.beforeDocumentChange(event) }
    content.replace(startOffset, endOffset, s.toString())
    modificationStamp++
    markers.forEach { it.update(event) }
    listeners.forEach { it.documentChanged(event) }
  }

  override fun addDocumentListener(listener: DocumentListener) { listeners += listener }
  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }
  override fun removeDocumentListener(listener: DocumentListener) { listeners -= listener }

  private val markers = CopyOnWriteArrayList<Marker>()

  override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = Marker(startOffset, endOffset).also { markers += it }

  private inner class Marker(override var startOffset: Int, override var endOffset: Int) : RangeMarker {
    override var isValid: Boolean = true
    override val document: Document get() = this@DocumentImpl
    override fun dispose() { isValid = false; markers -= this }

    fun update(e: DocumentEvent) {
      val delta = e.newLength - e.oldLength
      val changeEnd = e.offset + e.oldLength
      when {
        changeEnd <= startOffset -> { startOffset += delta; endOffset += delta }
        e.offset <= endOffset -> endOffset = maxOf(startOffset, endOffset + delta)
      }
    }
  }
}
