/*
 * Starts a debug session for the selected Python code cell of a Jupyter notebook and then runs
 * that cell's text on the kernel with tracing switched on. actionPerformed checks the editor and
 * cell, marks the notebook's session path as started in JupyterDebugSessionManager, and asks a
 * debug runner to create the session. executeCell is in the companion. On the session manager's
 * executor it enables tracing, runs the cell text, and disables tracing if still connected. It
 * then marks the session finished, stops the process and notifies execution listeners. The started
 * and finished calls to the session manager are meant to come in pairs for each session path.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getIntervalPointer
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFile
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterMessageResultWaiter
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getVirtualFile
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.PythonLanguage
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.lang.invoke.MethodHandles

/**
 * Editor action for debugging one cell; the private constructor means no code outside this class
 * can create an instance.
 */
class JupyterDebugAction private constructor() : JupyterEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    // Saving happens before any check, so even an early return below leaves every open document
    // saved.
    FileDocumentManager.getInstance().saveAllDocuments()
    val project = event.project ?: return
    if (project.isDisposed) {
      return
    }
    val dataContext: DataContext = event.dataContext

    val editor = dataContext.getJupyterEditor() ?: return
    // Diff editors show notebooks side by side, and debugging is not offered from them.
    if (editor.editorKind == EditorKind.DIFF) {
      return
    }

    val jupyterCell = JupyterHelper.getSelectedPsiCell(event.dataContext) ?: return

    val cellPointer = editor.getIntervalPointer(jupyterCell) ?: return

    val backedNotebookVirtualFile = jupyterCell.getVirtualFile() ?: return

    val file = JupyterHelper.getJupyterFile(editor) ?: return

    // Only code cells go on; a markdown or raw cell selection returns without any message.
    val cellType = NotebookDataContext.getSelectedCellInterval(event.dataContext)?.toJupyterCellType(editor.document)
    if (cellType != JupyterCellType.CODE) return

    // When this file is already being debugged, a warning is shown and no second session starts.
    if (JupyterDebugger.showWarningIfUnderDebugger(project, file)) return

    // Cell positions are refreshed before the session exists, so the debugger starts from the cell
    // layout as it is now.
    JupyterDebugCellIdManager.getInstance(project).updatePositions(project, backedNotebookVirtualFile, jupyterCell)

    val sessionPath = JupyterSessionPath(backedNotebookVirtualFile)

    try {
      // Marking the session started here is balanced by debugInSessionFinished in the callback
      // passed to createDebugSession or in either catch branch.
      JupyterDebugSessionManager.getInstance(project).debugInSessionStarted(sessionPath)
      val debugRunner = JupyterDebugRunnerProvider.getSuitableDebugRunner(project, backedNotebookVirtualFile)

      debugRunner.createDebugSession(
        project, jupyterCell, cellPointer, backedNotebookVirtualFile.file, debugRunner.connectionNotifier, null
      ) {
        JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      }
    }
    catch (e: JupyterExecutionException) {
      // Execution failures are reported from a background task rather than on the action thread;
      // any other exception is logged. Either way the session is marked finished again.
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      launchBackground(JupyterDebugActionActionPerformedClosure2(project, e))
    }
    catch (e: Exception) {
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      LOG.error(e)
    }

  }

  /**
   * Extends the base updater so the action is enabled and visible only for a selected Python cell
   * whose type is neither DATA_INPUT nor SQL.
   */
  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater()
      .derive {
        addEnabledAndVisibleProvider { _, event ->
          // enabled only for Python cells other than data input and SQL cells
          val cellInterval = NotebookDataContext.getSelectedCellInterval(event.dataContext)
          if (cellInterval?.language == PythonLanguage) {
            val cellType = cellInterval?.let { JupyterCellLinesProvider.Util.getJupyterCellType(it) }
            // A null cell type is not in the set, so such a Python cell still enables the action;
            // a markdown interval fails the language check and yields false.
            return@addEnabledAndVisibleProvider cellType !in setOf(JupyterCellType.DATA_INPUT, JupyterCellType.SQL)
          }
          false
        }
      }
  }


  companion object {
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

    /**
     * Runs the cell under an already created session and returns at once; the kernel work happens
     * in a coroutine launched in the project's notebook scope.
     */
    fun executeCell(
      project: Project,
      jupyterCell: JupyterPsiCell,
      cellPointer: NotebookIntervalPointer,
      debugSession: XDebugSession,
      output: OutputConsumer?,
    ) {
      // A session whose process is not a JupyterDebugProcess is ignored without running anything.
      val debugProcess = debugSession.debugProcess as? JupyterDebugProcess ?: return

      // Recorded before the launch so the debug process knows which cell and interval the coming
      // execution belongs to.
      debugProcess.latestExecutedCell = Pair(jupyterCell, cellPointer)

      // The coroutine runs on the session manager's executor service, not on the caller's thread.
      val coroutineContext = JupyterDebugSessionManager.getInstance(project).executorService.asCoroutineDispatcher()
      val backedNotebookVirtualFile = jupyterCell.getJupyterBackedVirtualFile() ?: return
      val sessionPath = JupyterSessionPath(backedNotebookVirtualFile)
      val file = jupyterCell.getJupyterBackedVirtualFile() ?: return
      val coroutineScope = NotebookDisposable.forProject(project)

      @Suppress("EXPERIMENTAL_API_USAGE")
      coroutineScope.launch(coroutineContext) {

        val defaultDebugOptions = JupyterExecutionTask.Options(
          purpose = JupyterExecutionTask.Purpose.DEBUG,
          intervalPointer = cellPointer,
          jumpToNextCell = false,
          showOutput = true,
          storeHistory = true,
          reportSuccessToListeners = true,
        )

        // Each executeAndWait suspends until its command completes, so tracing is on before the
        // cell text is sent.
        executeAndWait(project, file, output, JupyterDebugProcess.enableTracingCommand(), JupyterExecutionTask.Options.silentExecution())
        // The copy keeps purpose DEBUG, storeHistory and no jump to the next cell, but turns off
        // showing output and reporting success to listeners.
        executeAndWait(project,
                       file,
                       output,
                       JupyterDebugCellIdManager.extractCellTextAndRemoveFirstEmptyLine(jupyterCell),
                       defaultDebugOptions.copy(showOutput = false, reportSuccessToListeners = false))

        // Tracing is switched off only while the debugger is still connected; after a disconnect
        // there is nothing to switch off.
        if (debugProcess.isConnected) {
          executeAndWait(project, file, output, JupyterDebugProcess.disableTracingCommand(), JupyterExecutionTask.Options.silentExecution())
        }
        // The session path is released before the process is stopped, whatever the connection
        // state.
        JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)

        if (debugProcess.isConnected) {
          debugProcess.stop()
          // The listener topic is published under a read action and skipped when the file has come
          // under a debugger again.
          readAction {
            if (JupyterDebugger.isUnderDebugger(project, file)) return@readAction

            project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionFinished(file)
          }
        }

        // Runs whether or not the process was still connected, after all kernel commands for this
        // cell have finished.
        debugProcess.executeAfterCell()
      }
    }

    /**
     * Wraps JupyterMessageResultWaiter so the three kernel commands above run one after another
     * with the given options and output consumer.
     */
    private suspend fun executeAndWait(
      project: Project,
      file: BackedNotebookVirtualFile,
      output: OutputConsumer?,
      command: String,
      debugOptions: JupyterExecutionTask.Options,
    ) {
      JupyterMessageResultWaiter(project, file, command, output).executeAndWait(debugOptions)
    }
  }

}
