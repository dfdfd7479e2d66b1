// Stand-in for the IDE's navigation history entries: a file, the caret there and when the user was there.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.vfs.VirtualFile

class IdeDocumentHistoryImpl {
  class PlaceInfo(val file: VirtualFile, val caretPosition: RangeMarker?, val timeStamp: Long)
}
