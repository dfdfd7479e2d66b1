// Stand-in for the IDE's document listener that is told of changes made outside bulk updates.
package com.intellij.openapi.editor.event

interface BulkAwareDocumentListener : DocumentListener {
  /**
   * Every change is forwarded here; the IDE skips changes made during a bulk update.
   */
  override fun documentChanged(event: DocumentEvent) = documentChangedNonBulk(event)

  fun documentChangedNonBulk(event: DocumentEvent) {}

  interface Simple : BulkAwareDocumentListener
}
