/*
 * Runs the Python debugger inside a Jupyter kernel and connects it back to the IDE. `connect`
 * builds a Python script and queues it on the notebook's execution queue as a debug task. The
 * script puts the helper directories on the kernel's `sys.path` and calls `attach_to_debugger`
 * with this process's server socket port. Once pydev connects back, `afterConnect` hands the
 * session to the connection notifier for the cell. `loadFrame` then passes each frame's variables
 * to the notebook's inline-value callback. The companion builds the generated command strings,
 * each starting with `PYDEV_COMMAND_PREFIX` and `DONT_WRITE_BYTECODE`.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ui.ExecutionConsole
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFileOrThrow
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.helper.getVirtualFile
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.connections.execution.core.PyJupyterRemoteVariables
import com.intellij.jupyter.py.variables.PythonVariablesUtil
import com.intellij.jupyter.py.variables.inline.JupyterInlineCallback
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil
import com.jetbrains.python.debugger.PyDebugProcess
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import java.net.ServerSocket
import java.nio.file.Path
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

class JupyterDebugProcess(
  session: XDebugSession,
  serverSocket: ServerSocket,
  executionConsole: ExecutionConsole,
  jupyterDebugProcessHandler: JupyterDebugProcessHandler,
  private val jupyterPsiCell: JupyterPsiCell,
  private val cellPointer: NotebookIntervalPointer,
  private val connectionNotifier: DebugConnectionNotifier,
  private val output: OutputConsumer?,
  private val afterCellExecuted: () -> Unit,
) : PyDebugProcess(session, serverSocket, executionConsole, jupyterDebugProcessHandler, false) {

  /**
   * Starts as the cell this process was created for.
   * `JupyterDebugProcessHandler.destroyProcessImpl` reads it to find which notebook kernel to
   * interrupt and which debug session to close.
   */
  var latestExecutedCell: Pair<JupyterPsiCell, NotebookIntervalPointer> = Pair(jupyterPsiCell, cellPointer)

  private var inlineCallback: JupyterInlineCallback? = null

  /**
   * Captured at construction so that `connect` can tell the kernel which local port pydev must
   * dial back to.
   */
  private val myLocalPort = serverSocket.localPort

  init {
    // The position converter is installed before any frame is loaded. The inline callback stays
    // null when the cell has no virtual file, and `loadFrame` then skips inline updates.
    myPositionConverter = JupyterPositionConverter(project)
    val virtualFile = jupyterPsiCell.getVirtualFile()
    if (virtualFile != null) {
      inlineCallback = JupyterInlineService.getInstance(project).getInlineCallback(virtualFile)
    }
  }

  fun connect(cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer) {
    val portToConnect = myLocalPort
    val notebookVirtualFile = cell.getJupyterBackedVirtualFileOrThrow()
    // The task runs with the DEBUG purpose. The connection script is not added to the histories,
    // while variable collection and the debug helper are turned on.
    val task = JupyterExecutionTask(
      createPydevConnectionCommand(portToConnect),
      JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.DEBUG, cellPointer, needAddingCode = false, addCommandToHistories = false, collectVariables = true, debugHelper = true),
      JupyterDebugProcessConnectTaskClosure(this),
      project = project,
      virtualFile = notebookVirtualFile
    )
    // Submitting to the notebook's own queue orders the attach script with that notebook's other
    // cell executions.
    JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile).submitTask(task)
  }

  override fun afterConnect() {
    super.afterConnect()
    // `super.afterConnect()` may fail to connect, so the notifier runs only on success. It runs
    // under a read action because it works with the PSI cell.
    if (isConnected) {
      ApplicationManager.getApplication().runReadAction {
        connectionNotifier.executeAfterConnection(project, jupyterPsiCell, cellPointer, session, output)
      }
    }
  }

  /**
   * Maps the current frame's file and offset to a PSI element in the notebook's Python PSI file,
   * then returns its enclosing scope owner. It returns null when there is no current position.
   */
  private fun getCurrentScopeOwner(): ScopeOwner? {
    val position = currentFrameSourcePosition ?: return null
    return ReadAction.compute<ScopeOwner?, Throwable> {
      val element = PythonVariablesUtil
        .getPythonJupyterPsiFile(project, position.file)
        ?.findElementAt(position.offset)

      ScopeUtil.getScopeOwner(element)
    }
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    // The variables are returned unchanged. The inline callback only receives them, together with
    // the scope that the inline values belong to.
    val frameVariables = super.loadFrame(frame)
    if (frameVariables != null) {
      val currentScopeOwner = getCurrentScopeOwner()
      if (currentScopeOwner != null) {
        inlineCallback?.frameChanged(frameVariables, currentScopeOwner)
      }
    }
    return frameVariables
  }

  fun executeAfterCell() {
    afterCellExecuted()
  }

  override fun isSimplifiedView(): Boolean = PyDebuggerSettings.getInstance().isSimplifiedView

  override fun sessionInitialized() {
    // With server mode on and the single-port registry flag set, the process waits for pydev to
    // connect. Otherwise it uses the default initialization.
    if (PyDebuggerOptionsProvider.getInstance(project).isRunDebuggerInServerMode && Registry.`is`("python.debug.use.single.port")) {
      waitForConnection(connectionMessage, connectionTitle)
    }
    else {
      super.sessionInitialized()
    }
  }

  override fun showWarning(warningId: String?) {
    super.showWarning(warningId)
    // The "jupyter" warning id adds a notification that the cell was edited between debug
    // sessions.
    if (warningId == "jupyter") {
      showCellEditedBetweenSessions(project)
    }
  }

  fun getConsolePromptCount(): Int? {
    try {
      // Evaluates IPython's `execution_count` in the kernel through the debugger. A null value
      // gives null. A non-numeric value throws `NumberFormatException`, which is logged, and null
      // is returned.
      val executionCount = evaluate(GET_CONSOLE_PROMPT_COUNT_COMMAND, false, false).value ?: return null
      return executionCount.toInt()
    }
    catch (e: Exception) {
      LOG.error(e)
    }
    return null
  }

  private fun createPydevConnectionCommand(portToConnect: Int): String {
    val command = StringBuilder()
    // The script has three parts: the helpers prelude, optional `PYCHARM_DEBUG` setup when debug
    // logging is on, and the attach call. For example, port 51234 ends the script with
    // `pydev_jupyter_utils.attach_to_debugger(51234)`.
    command.append(createHelpersCommand(project, jupyterPsiCell.getVirtualFile()?.file))
    if (LOG.isDebugEnabled) {
      command.append("import os\n")
      command.append("os.environ['PYCHARM_DEBUG'] = 'True'\n")
    }
    command.append("""
                     |import pydev_jupyter_utils
                     |pydev_jupyter_utils.attach_to_debugger($portToConnect)
                     |""".trimMargin())
    return command.toString()
  }

  companion object {
    val LOG: Logger = thisLogger()

    /**
     * Always the first line of every command built in this companion.
     */
    const val PYDEV_COMMAND_PREFIX = "# pydev_util_command\n"
    private const val GET_CONSOLE_PROMPT_COUNT_COMMAND = "get_ipython().execution_count"
    /**
     * Stops the kernel from writing `.pyc` files for the helper modules the command imports.
     */
    const val DONT_WRITE_BYTECODE = "import sys;sys.dont_write_bytecode = True\n"

    private fun showCellEditedBetweenSessions(project: Project) {
      PyDebugProcess.getNotificationGroup().createNotification(JupyterBundle.message("Jupyter.debugger.cell.changed.warning"),
                                                               NotificationType.WARNING).notify(project)
    }

    fun showCellEditedDuringSession(project: Project) {
      PyDebugProcess.getNotificationGroup().createNotification(JupyterBundle.message("Jupyter.debugger.cell.changed.error"),
                                                               NotificationType.ERROR).notify(project)
    }

    fun createHelpersCommand(project: Project, virtualFile: VirtualFile?): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
      command.append(DONT_WRITE_BYTECODE)
      // The `sys.path` setup must come before the final import of `remove_imported_pydev_package`,
      // because that module is loaded from the helper directories.
      if (isRemoteRemoteJupyterServerSettings(project, virtualFile)) {
        initRemoteServerCommand(virtualFile, command)
      }
      else {
        // The helper paths are escaped before they are placed inside single-quoted Python
        // literals. Only the first path is checked for membership. Both paths are inserted at
        // index 0, so the Jupyter helper ends up ahead of the Python helper.
        val helpersPath = StringUtil.escapeCharCharacters(JupyterDebugLibs.getPythonHelper())
        val helpersProPath = StringUtil.escapeCharCharacters(JupyterDebugLibs.getJupyterHelper())
        command.append("""
        |import sys
        |if '$helpersPath' not in sys.path:
        |    sys.path.insert(0, '$helpersPath')
        |    sys.path.insert(0, '$helpersProPath')
        |""".trimMargin())
      }
      command.append("from pydev_jupyter_utils import remove_imported_pydev_package\nremove_imported_pydev_package()\n")
      return command.toString()
    }

    private fun initRemoteServerCommand(virtualFile: VirtualFile?, command: StringBuilder) {
      // A null file adds no path setup, so the command holds only the prefix lines and the
      // `remove_imported_pydev_package` call.
      if (virtualFile == null) return
      val (helpersPath, helpersProPath) = getHelpersPaths(virtualFile)

      // Path unification os-independent
      command.append("""
            |import sys
            |import os
            |os_normed_helpers_path = os.path.normpath('$helpersPath')
            |os_normed_helpers_pro_path = os.path.normpath('$helpersProPath')
            |os_valid_helpers_path = os.path.normpath(os.path.join(os.getcwd(), os_normed_helpers_path))
            |os_valid_helpers_pro_path = os.path.normpath(os.path.join(os.getcwd(), os_normed_helpers_pro_path))
            |if os_valid_helpers_path not in sys.path:
            |    sys.path.insert(0, os_valid_helpers_path)
            |    sys.path.insert(0, os_valid_helpers_pro_path)
            |del os_normed_helpers_path
            |del os_normed_helpers_pro_path
            |del os_valid_helpers_path
            |del os_valid_helpers_pro_path
            |""".trimMargin())
    }

    private fun getHelpersPaths(virtualFile: VirtualFile): Pair<String, String> {
      val helpersLibDirectoryName = StringUtil.escapeCharCharacters(PyJupyterRemoteVariables.remoteLibName())
      val helpersPath: String
      val helpersProPath: String
      // For a file that is not a `JupyterRemoteVirtualFile`, the paths are the library name joined
      // with "pydev" and "jupyter_debug".
      if (virtualFile !is JupyterRemoteVirtualFile) {
        helpersPath = FileUtil.join(helpersLibDirectoryName, "pydev")
        helpersProPath = FileUtil.join(helpersLibDirectoryName, "jupyter_debug")
      }
      else {
        val relativePathToNotebook = Path.of(virtualFile.remotePath.jupyterPath)
        // For a notebook path "a/b/nb.ipynb", `nameCount` is 3, so the prefix is "../../". The
        // path then climbs from the notebook's directory to the server root. A notebook at the
        // root gets an empty prefix.
        val subDirPrefix = if (relativePathToNotebook.nameCount == 1) "" else "../".repeat(relativePathToNotebook.nameCount - 1)

        val helpersLibDirectoryPath = StringUtil.escapeCharCharacters(subDirPrefix) + helpersLibDirectoryName
        helpersPath = FileUtil.join(helpersLibDirectoryPath, "pydev")
        helpersProPath = FileUtil.join(helpersLibDirectoryPath, "jupyter_debug")
      }
      // Forward slashes are used so that the kernel's `os.path.normpath` handles the paths the
      // same way whatever the IDE's OS.
      return Pair(FileUtil.toSystemIndependentName(helpersPath), FileUtil.toSystemIndependentName(helpersProPath))
    }

    /**
     * Together with `disableTracingCommand`, this builds a short command that only imports
     * `pydev_jupyter_utils` and switches tracing on or off.
     */
    fun enableTracingCommand(): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
      command.append(DONT_WRITE_BYTECODE)
      command.append("import pydev_jupyter_utils\npydev_jupyter_utils.enable_tracing()\n")
      return command.toString()
    }

    fun disableTracingCommand(): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
      command.append(DONT_WRITE_BYTECODE)
      command.append("import pydev_jupyter_utils\npydev_jupyter_utils.disable_tracing()\n")
      return command.toString()
    }

  }
}
