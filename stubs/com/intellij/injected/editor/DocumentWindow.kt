// Stand-in for the IDE's injected-fragment documents.
package com.intellij.injected.editor

import com.intellij.openapi.editor.Document

interface DocumentWindow : Document {
  val isValid: Boolean
  fun containsRange(hostStart: Int, hostEnd: Int): Boolean
  fun hostToInjected(hostOffset: Int): Int
}

/** An editor over an injected fragment. */
interface EditorWindow : com.intellij.openapi.editor.Editor {
  val delegate: com.intellij.openapi.editor.Editor
  override val document: DocumentWindow
}
