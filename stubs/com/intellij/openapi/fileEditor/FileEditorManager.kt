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

  /** The editor last opened with focus. */
  var selectedEditor: FileEditor? = null
    private set

  /**
   * Opens the file in the editors of the registered file editor providers that accept it (a provider that hides the default editor
   * leaves out the text editor), or answers the editors it has open. Call it off the UI thread: editors are built on it.
   */
  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val wasOpen = editors.containsKey(file)
    return openEditors(file).also {
      if (!wasOpen && it.isNotEmpty()) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
      // A file opened with focus becomes the selected editor.
      if (focusEditor && it.isNotEmpty()) {
        selectedEditor = it.first()
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(this, selectedEditor))
      }
    }
  }

  private fun openEditors(file: VirtualFile): Array<FileEditor> =
    editors.computeIfAbsent(file) {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@computeIfAbsent emptyList()
      val providers = host.Host.registrationsOf("com.intellij.fileEditorProvider")
        .map { host.Host.instantiate(host.Host.loadClass(it["implementation"]!!), project) as FileEditorProvider }
        .filter { it.accept(project, file) }
      val provided = providers.map { provider ->
        if (provider is AsyncFileEditorProvider) kotlinx.coroutines.runBlocking { provider.createFileEditor(project, file, document, this) }
        else provider.createEditor(project, file)
      }
      if (providers.any { it.getPolicy() == FileEditorPolicy.HIDE_DEFAULT_EDITOR }) provided
      else listOf(TextEditorImpl(EditorFactory.getInstance().createEditor(document, project, file, false))) + provided
    }.toTypedArray()

  /** Components shown above a file editor, such as notification strips. */
  val topComponents = ConcurrentHashMap<FileEditor, MutableList<JComponent>>()

  fun addTopComponent(editor: FileEditor, component: JComponent) {
    topComponents.getOrPut(editor) { java.util.concurrent.CopyOnWriteArrayList() } += component
  }

  fun removeTopComponent(editor: FileEditor, component: JComponent) {
    topComponents[editor]?.remove(component)
  }

  /** Tabs that show a component, by title (their text is printed when opened). */
  val componentTabs = ConcurrentHashMap<String, JComponent>()

  fun openComponentTab(title: String, component: JComponent) {
    componentTabs[title] = component
    println("[tab] $title")
    print(host.describeComponent(component, "  "))
  }

  /**
   * Only drops the map entry; unlike the IDE, this stub neither disposes the editors nor publishes
   * fileClosed, and selectedEditor is left as it was.
   */
  fun closeFile(file: VirtualFile) {
    editors.remove(file)
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, FileEditorManager>()
    @JvmStatic fun getInstance(project: Project): FileEditorManager = managers.computeIfAbsent(project) { FileEditorManager(it) }
  }
}
