/*
 * Shows the variables of the Jupyter notebook selected in the editor, switching among a loading
 * message, an error message and a variables panel. It subscribes on the project message bus to
 * editor selection changes, cell execution start and finish, and runtime environment updates. Each
 * event either rebuilds the current panel or re-runs initVariableView to build one for the
 * selected notebook. Each assignment to currentState redraws the component through its setter. The
 * execution and runtime callbacks run their work through invokeAndWaitIfNeeded. A replaced or
 * disposed content panel is disposed explicitly.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList

class JupyterVariableViewPanel(val project: Project) : SimpleToolWindowPanel(false, true),
                                                       FileEditorManagerListener,
                                                       JupyterCellExecutionListener,
                                                       JupyterRuntimeProcessListener,
                                                       Disposable {

  /**
   * Of the three modes, only Content holds a panel, and that panel must be disposed when it is
   * replaced.
   */
  private sealed class VariableViewState {
    object Loading : VariableViewState()
    data class Error(val message: String) : VariableViewState()
    data class Content(val panel: JupyterVarsToolWindowPanel) : VariableViewState()
  }

  /**
   * Loading is only the initial value, because the init block calls initVariableView, which
   * overwrites it.
   */
  private var currentState: VariableViewState = VariableViewState.Loading
    set(value) {
      field = value
      updateView()
    }

  init {
    // The connection is tied to this disposable, so all three subscriptions end when the view is
    // disposed.
    val connection = project.messageBus.connect(this)
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this)
    connection.subscribe(JupyterCellExecutionListener.TOPIC, this)
    connection.subscribe(JupyterRuntimeProcessListener.TOPIC, this)
    initVariableView()
  }

  override fun dispose() {
    currentState.let {
      if (it is VariableViewState.Content) Disposer.dispose(it.panel)
    }
  }

  override fun executionStarted(task: JupyterExecutionTask) {
    invokeAndWaitIfNeeded {
      // A view that already shows variables is left alone. Otherwise it is retried, for example
      // after an error state set before the notebook had a session.
      if (currentState !is VariableViewState.Content) {
        initVariableView()
      }
    }
  }

  override fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
    invokeAndWaitIfNeeded {
      refreshVariablesView()
    }
  }

  override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
    invokeAndWaitIfNeeded {
      refreshVariablesView()
    }
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    (currentState as? VariableViewState.Content)?.let { Disposer.dispose(it.panel) }
    initVariableView()
  }

  private fun initVariableView() {
    // If no editor is selected or it is not a backed notebook, the view shows the not-a-notebook
    // message and stops.
    val virtualFile = getCurrentFile()?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: run {
      currentState = VariableViewState.Error(
        JupyterBundle.message("jupyter.variables.view.not.a.notebook.file")
      )
      return
    }

    val jupyterRuntime = JupyterRuntimeService.getInstance(project).getRuntime(virtualFile.file)
    if (jupyterRuntime == null) {
      currentState = VariableViewState.Error(
        JupyterBundle.message("jupyter.variables.no.jupyter.session.for.file")
      )
      return
    }

    // When a managed server stops, the view falls back to the no-session message.
    addServerFinishedListener(virtualFile.file) { clearVariables() }

    val panel = NotebookVarsToolWindowPanelProvider.getAvailableToolWindowPanel(project, virtualFile)
    // The panel is registered under this view, so it is released with the view even if it is never
    // replaced.
    Disposer.register(this, panel)
    // The panel is rebuilt before it becomes the content, so it shows current variables when first
    // drawn.
    panel.rebuildView()
    currentState = VariableViewState.Content(panel)
  }

  private fun clearVariables() {
    currentState = VariableViewState.Error(
      JupyterBundle.message("jupyter.variables.no.jupyter.session.for.file")
    )
  }

  private fun updateView() {
    // The previous children are cleared first. Loading and Error then show only the empty-text
    // message.
    removeAll()
    when (val state = currentState) {
      is VariableViewState.Loading -> emptyText.text = JupyterBundle.message("jupyter.variables.loading")
      is VariableViewState.Error -> emptyText.text = state.message
      is VariableViewState.Content -> setContent(state.panel)
    }
  }

  /**
   * An existing panel is rebuilt in place. Otherwise the view tries to create one, for example
   * when the first execution finishes in a notebook that had no session before.
   */
  private fun refreshVariablesView() {
    (currentState as? VariableViewState.Content)?.let {
      it.panel.apply {
        rebuildView()
        toolbar = null
      }
    } ?: initVariableView()
  }

  private fun getCurrentFile(): VirtualFile? {
    // A disposed project yields no file, so initVariableView shows the not-a-notebook message.
    if (project.isDisposed) return null
    val selectedEditor = FileEditorManager.getInstance(project).selectedEditor
    return (selectedEditor as? JupyterFileEditor)?.getNotebookFile()
  }

  private fun addServerFinishedListener(file: VirtualFile, onFinished: () -> Unit) {
    // Only managed server sessions get a stop listener, so other runtime kinds never trigger
    // clearVariables.
    val settings = JupyterRuntimeService.getInstance(project).getRuntime(file) as? ManagedJupyterServerNotebookSessionSettings ?: return
    settings.jupyterServerExecution.addStateListener(JupyterVariableViewPanelAddServerFinishedListenerClosure(onFinished))
  }
}
