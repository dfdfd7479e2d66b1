// Stand-in for the IDE's document events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/**
 * Carries no old timestamp or move offset, unlike the IDE's event.
 */
class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
}

interface DocumentListener : java.util.EventListener {
  fun beforeDocumentChange(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
}
