// Stand-in for the IDE's file editor providers: registered under fileEditorProvider, asked in turn whether they open a file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR, HIDE_OTHER_EDITORS }

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor
  fun disposeEditor(editor: FileEditor) = com.intellij.openapi.util.Disposer.dispose(editor)
  fun readState(sourceElement: org.jdom.Element, project: Project, file: VirtualFile): FileEditorState = FileEditorState.INSTANCE
  fun getEditorTypeId(): String
  fun getPolicy(): FileEditorPolicy
}

/** A provider that builds its editor off the EDT. */
interface AsyncFileEditorProvider : FileEditorProvider {
  suspend fun createFileEditor(project: Project, file: VirtualFile, document: Document?, editorCoroutineScope: CoroutineScope): FileEditor =
    createEditor(project, file)
}
