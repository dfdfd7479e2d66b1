// Stand-in for the IDE's file editors: a text editor per opened file, kept per project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

class TextEditorImpl(private val textEditor: Editor) : UserDataHolderBase(), TextEditor {
  override fun getEditor(): Editor = textEditor
  override fun getComponent(): JComponent = textEditor.component
  override fun getName(): String = "Text"
  override fun getFile(): VirtualFile = textEditor.virtualFile!!
  override fun dispose() {}
}

class FileEditorManager private constructor(private val project: Project) {
  private val editors = ConcurrentHashMap<VirtualFile, List<FileEditor>>()

  fun getEditors(file: VirtualFile): Array<FileEditor> = editors[file].orEmpty().toTypedArray()
  fun getAllEditors(file: VirtualFile): Array<FileEditor> = getEditors(file)
  val allEditors: Array<FileEditor> get() = editors.values.flatten().toTypedArray()
  val openFiles: Array<VirtualFile> get() = editors.keys.toTypedArray()
  fun isFileOpen(file: VirtualFile): Boolean = editors.containsKey(file)

  /** Opens the file in a text editor, or answers the editors it has open. */
  fun openFile(file: VirtualFile, @Suppress("UNUSED_PARAMETER") focusEditor: Boolean): Array<FileEditor> =
    editors.computeIfAbsent(file) {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@computeIfAbsent emptyList()
      listOf(TextEditorImpl(EditorFactory.getInstance().createEditor(document, project, file, false)))
    }.toTypedArray()

  fun closeFile(file: VirtualFile) {
    editors.remove(file)
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, FileEditorManager>()
    @JvmStatic fun getInstance(project: Project): FileEditorManager = managers.computeIfAbsent(project) { FileEditorManager(it) }
  }
}
