// Stand-in for the IDE's navigation history: the places of the editors open in the project, the most recently opened last.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class IdeDocumentHistory private constructor(private val project: Project) {
  /** Where the user was: one place per open editor of the project, at its caret, stamped when first seen. */
  val backPlaces: List<IdeDocumentHistoryImpl.PlaceInfo>
    get() = EditorFactory.getInstance().allEditors
      .filter { it.project == project && it.virtualFile != null }
      .map { editor ->
        val stamp = firstSeen.getOrPut(editor) { System.currentTimeMillis() }
        val caret = editor.document.createRangeMarker(editor.caretModel.offset, editor.caretModel.offset)
        IdeDocumentHistoryImpl.PlaceInfo(editor.virtualFile!!, caret, stamp)
      }

  /** The stand-in keeps no forward navigation. */
  val forwardPlaces: List<IdeDocumentHistoryImpl.PlaceInfo> get() = emptyList()

  /** The stand-in does not tell edits from visits. */
  val changePlaces: List<IdeDocumentHistoryImpl.PlaceInfo> get() = emptyList()

  companion object {
    private val firstSeen = ConcurrentHashMap<Any, Long>()

    @JvmStatic
    fun getInstance(project: Project): IdeDocumentHistory = IdeDocumentHistory(project)
  }
}
