/*
 * Keeps one Jupyter console per notebook file and shows each console as a tab in the Jupyter tool
 * window. Four maps tie the pieces together: the real notebook to its console view, the console's
 * own file back to the real notebook, and each temporary history notebook to both its editor and
 * its real notebook. showConsoleViewContent creates or reuses a console and adds its tab. Removal
 * paths end in removeConsoleView, which clears those map entries and disposes the view: a closed
 * tab, a kernel restart, a stopped managed server or an explicit call. Notebook renames arriving
 * on the application message bus retitle the matching tab.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookFileRenameListener
import com.intellij.jupyter.core.editor.NotebookFileRenamedEvent
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.connections.action.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.helper.getRelativePathFromProjectRoot
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.JBColor
import com.intellij.ui.SideBorder
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.jetbrains.python.run.PythonTracebackFilter
import java.lang.ref.WeakReference
import java.nio.file.Files

@Service
class JupyterConsoleService : Disposable {

  /**
   * Set by addToolWindowListeners; createContent checks it so the editor-manager and
   * content-manager listeners are registered only once per service instance.
   */
  internal var isToolWindowListenersInit = false
  var lastNotebookVirtualFile: BackedNotebookVirtualFile? = null

  internal val consoles: MutableMap<BackedNotebookVirtualFile, JupyterConsoleView> = mutableMapOf() // TODO: uses NotebookFile as a key. Is it good idea?
  val consoleEditors: MutableMap<BackedNotebookVirtualFile, Editor> = mutableMapOf()
  /**
   * Maps a console view's own virtual file to the notebook it runs against; filled in
   * showConsoleViewContent and read by getRealVirtualFileByConsoleFile.
   */
  private val consoleFileToRealVirtualFile: MutableMap<VirtualFile, BackedNotebookVirtualFile> = mutableMapOf()
  /**
   * Temporary history notebook to real notebook, filled in createConsoleHistoryEditor;
   * consoleEditors uses the same temporary file as its key.
   */
  val realVirtualFiles: MutableMap<BackedNotebookVirtualFile, BackedNotebookVirtualFile> = mutableMapOf()

  /**
   * Subscribing here tracks renames from service creation, before any console exists; events for
   * notebooks without a console are ignored.
   */
  init {
    listenForFileRenameChanges()
  }

  fun getConsoleView(notebookFile: BackedNotebookVirtualFile?): JupyterConsoleView? {
    return consoles[notebookFile]
  }

  fun showConsoleViewContent(project: Project, notebookFile: BackedNotebookVirtualFile) {
    // Uses the path relative to the project root when there is one, else the absolute path, e.g.
    // data/eda.ipynb for a notebook under the project.
    val consoleFileDisplayName = notebookFile.file.getRelativePathFromProjectRoot(project)?.toString() ?: notebookFile.file.path

    // Create new jconsole or retrieve an existing one
    val consoleView: JupyterConsoleView = consoles[notebookFile] ?: createConsoleView(project, consoleFileDisplayName, notebookFile)
    // Recorded on every call, including for a reused console, so getRealVirtualFileByConsoleFile
    // can resolve the console's file.
    consoleFileToRealVirtualFile[consoleView.getVirtualFile()] = notebookFile
    createContent(project, consoleView)
    requestFocus(consoleView)
  }

  fun showAndFocusConsoleView(project: Project, consoleView: JupyterConsoleView) {
    val toolWindow = getOrCreateJupyterToolWindow(project)
    // Selection and focus run in the show callback, so they happen only after the tool window is
    // visible.
    toolWindow.show {
      val consoleContent = consoleView.getContent()
      toolWindow.contentManager.setSelectedContent(consoleContent)
      requestFocus(consoleView)
    }
  }

  fun removeConsoleViewContent(consoleView: JupyterConsoleView) {
    val project = consoleView.getProject()

    // Map cleanup and disposal of the view come first; removeContent with true then disposes the
    // tab content itself.
    removeConsoleView(consoleView)

    getOrCreateJupyterToolWindow(project).contentManager.removeContent(consoleView.getContent(), true)
  }

  fun requestFocus(consoleView: JupyterConsoleView) {
    IdeFocusManager.getGlobalInstance().requestFocus(consoleView.getConsoleEditor().contentComponent, true)
  }

  fun showToolwindowIfInactive(project: Project) {
    val toolWindow = getOrCreateJupyterToolWindow(project)
    if (!toolWindow.isActive) {
      toolWindow.show()
    }
  }

  fun getRealVirtualFileByConsoleFile(virtualFile: VirtualFile): BackedNotebookVirtualFile? {
    return consoleFileToRealVirtualFile[virtualFile]
  }

  fun createConsoleHistoryEditor(project: Project, notebookFile: BackedNotebookVirtualFile, disposable: Disposable): TextEditor {
    // Each call makes a new temp file; checkNotNull throws IllegalStateException when the virtual
    // file system cannot find it after the refresh.
    val tempFile = Files.createTempFile(TEMP_FILE_NAME_PREFIX, TEMP_FILE_NAME_EXTENSION)
    val virtualFile: VirtualFile = checkNotNull(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(tempFile)) { "Can't find temp file $tempFile" }
    // The wrapper starts from an empty notebook, and its lifetime follows the given disposable.
    val backedNotebookVirtualFile = BackedNotebookVirtualFile.createWithNotebook(virtualFile, JupyterFileUtils.createEmptyNotebook(), disposable)
    // Writing must be allowed explicitly because the temp file lies outside the project.
    NonProjectFileWritingAccessProvider.allowWriting(listOf(backedNotebookVirtualFile.originFile))
    realVirtualFiles[backedNotebookVirtualFile] = notebookFile
    backedNotebookVirtualFile.file.putUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY, true)
    // The cast throws ClassCastException if the provider returns an editor that is not a text
    // editor.
    val fileEditor = JupyterConsoleHistoryEditorProvider().createJupyterFileEditor(project, backedNotebookVirtualFile) as TextEditor
    // The editor is stored as a weak reference, so this user data does not keep the editor alive.
    backedNotebookVirtualFile.file.putUserData(JUPYTER_EDITOR_KEY, WeakReference(fileEditor.editor))
    consoleEditors[backedNotebookVirtualFile] = fileEditor.editor
    return fileEditor
  }

  private fun removeConsoleViewContent(notebookFile: BackedNotebookVirtualFile) {
    val consoleView = consoles[notebookFile]
    consoleView?.let { removeConsoleViewContent(it) }
  }

  private fun listenForFileRenameChanges() {
    // Registering the connection with this service disconnects it when the service is disposed.
    ApplicationManager.getApplication().messageBus.connect().also { busConnection ->
      busConnection.subscribe(
        NotebookFileRenameListener.NOTEBOOK_FILE_RENAMED_TOPIC, object : NotebookFileRenameListener {
          override fun fileRenamed(event: NotebookFileRenamedEvent) {
            handleConsoleRename(event)
          }
      })
      Disposer.register(this, busConnection)
    }
  }

  private fun handleConsoleRename(event: NotebookFileRenamedEvent) {
    // Prefers the new project-relative path and falls back to the bare new name.
    val displayPath = event.newRelativePath ?: event.newName
    val consoleView = getConsoleView(event.notebookVirtualFile)
    consoleView?.renameConsoleTab(displayPath)
  }

  private fun addToolWindowListeners(project: Project) {
    // Connecting with this service as parent ends the subscription when the service is disposed.
    val busConnection = project.messageBus.connect(this)
    busConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, JupyterConsoleServiceAddToolWindowListenersClosure(project, this))

    isToolWindowListenersInit = true

    val contentManager = getOrCreateJupyterToolWindow(project).contentManager
    contentManager.addContentManagerListener(JupyterConsoleServiceAddToolWindowListenersClosure2(project, this))
  }

  private fun createContent(project: Project, consoleView: JupyterConsoleView) {
    if (!isToolWindowListenersInit) {
      addToolWindowListeners(project)
    }

    // Each call adds a tab and a per-console removal listener, then shows the window if it is
    // inactive and selects the new tab.
    val toolWindowPanel = consoleView.showPanel()
    val toolWindow = getOrCreateJupyterToolWindow(project)
    toolWindow.contentManager.addContent(toolWindowPanel)
    toolWindow.contentManager.addContentManagerListener(JupyterConsoleContentManagerListener(consoleView))

    if (!toolWindow.isActive) {
      toolWindow.show()
    }

    toolWindow.contentManager.setSelectedContent(toolWindowPanel)
  }

  private inner class JupyterConsoleContentManagerListener(
    private val consoleView: JupyterConsoleView
  ) : ContentManagerListener {
    override fun contentRemoved(event: ContentManagerEvent) {
      // Matches by display name against the console title, so closing any tab whose name equals
      // that title cleans up this console.
      if (event.content.displayName.equals(consoleView.getTitle())) {
        removeConsoleView(consoleView)
      }
    }
  }

  private fun createConsoleView(project: Project, name: String, notebookFile: BackedNotebookVirtualFile): JupyterConsoleView {
    // Holds the notebook of the most recently created console, not the most recently shown one.
    lastNotebookVirtualFile = notebookFile
    val consoleView = JupyterConsoleView(project, name, notebookFile)
    // Stored before addServerStateListener, whose callback looks the console up in this map when
    // the server state changes.
    consoles[notebookFile] = consoleView
    addServerStateListener(project, notebookFile)

    // When a kernel restart is reported for a notebook, that notebook's console is removed, if one
    // exists.
    ApplicationManager.getApplication().messageBus.connect().also { busConnection ->
      busConnection.subscribe(JupyterRestartKernelListener.TOPIC, object : JupyterRestartKernelListener {
        override fun inActionPerformed(file: BackedNotebookVirtualFile) = removeConsoleViewContent(file)
      })
    }

    consoleView.border = SideBorder(JBColor.border(), SideBorder.LEFT)
    consoleView.addMessageFilter(PythonTracebackFilter(project))

    return consoles[notebookFile]!!
  }

  private fun removeConsoleView(consoleView: JupyterConsoleView?) {
    // A null view does nothing; otherwise every map entry keyed by this console's files is cleared
    // before the view is disposed.
    if (consoleView == null) return
    consoleFileToRealVirtualFile.remove(consoleView.getVirtualFile())
    consoles.remove(consoleView.getRealNotebookVirtualFile())
    val tempNotebookVirtualFile = consoleView.getTempNotebookVirtualFile()
    realVirtualFiles.remove(tempNotebookVirtualFile)
    consoleEditors.remove(tempNotebookVirtualFile)
    Disposer.dispose(consoleView)
  }

  private fun addServerStateListener(project: Project, file: BackedNotebookVirtualFile) {
    // Only managed Jupyter server runtimes get a listener; with no runtime, offline settings or
    // plain session settings it returns without one.
    val runtime = JupyterRuntimeService.getInstance(project).getRuntime(file.file) ?: return

    when (runtime) {
      is JupyterNotebookOfflineSettings, is JupyterNotebookSessionSettings -> return
      is ManagedJupyterServerNotebookSessionSettings -> {
        runtime.jupyterServerExecution.addStateListener { newState ->
          if (newState is JupyterServerFinished || newState is JupyterServerStopped) {
            // The lookup happens when the event arrives, so a console that is already removed is
            // skipped.
            val consoleView = consoles[file] ?: return@addStateListener
            // Removal is queued on the UI thread with the default modality, since it changes tool
            // window content.
            ApplicationManager.getApplication().invokeLater({ removeConsoleViewContent(consoleView) }, ModalityState.defaultModalityState())
          }
        }
      }
    }
  }

  override fun dispose() {
    // Only the maps are cleared; console views are not disposed here.
    consoles.clear()
    consoleEditors.clear()
    consoleFileToRealVirtualFile.clear()
    realVirtualFiles.clear()
  }

  companion object {
    private const val TEMP_FILE_NAME_PREFIX = "jupyterConsole"
    /**
     * The .ipynb suffix makes the temporary history file a notebook file.
     */
    private const val TEMP_FILE_NAME_EXTENSION = ".ipynb"
  }
}
