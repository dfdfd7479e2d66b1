// Stand-in for the IDE's asynchronous editor loading: editors here are loaded when made.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor

object AsyncEditorLoader {
  @JvmStatic fun isEditorLoaded(@Suppress("UNUSED_PARAMETER") editor: Editor): Boolean = true
}
