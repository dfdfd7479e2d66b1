/*
 * Serves the Python debugger's variable views for a notebook by building a command string for each
 * request, sending it through the project's PythonJupyterVarsCommandExecutor for this notebook
 * file, and parsing the text reply with JupyterVarsFrameParser into values, child lists or array
 * chunks. Every command passes through one of two timing helpers that measure it with a monotonic
 * clock and report the duration, keyed by command class, to JupyterPyVarsFrameAccessorCollector.
 * The only mutable state is the flag that adds the helpers path and loading policy to a load until
 * one completes. Source positions, referrers and variable changes are not served.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.stat.JupyterPyVarsFrameAccessorCollector
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyAsyncValue
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebugValueExecutionService
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyReferrersLoader
import com.jetbrains.python.debugger.PyUserTypeRenderer
import com.jetbrains.python.debugger.containerview.PyViewNumericContainerAction
import com.jetbrains.python.debugger.pydev.GetVariableCommand
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import com.jetbrains.python.debugger.variablesview.usertyperenderers.ConfigureTypeRenderersHyperLink
import com.jetbrains.python.debugger.variablesview.usertyperenderers.PyUserTypeRenderersSettings
import com.jetbrains.python.debugger.variablesview.usertyperenderers.getTypeRenderer
import com.jetbrains.python.debugger.variablesview.usertyperenderers.loadTypeRendererChildren
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import kotlin.time.TimeSource

/**
 * Frame accessor bound to one notebook file; every command it sends is routed with notebookFile,
 * so replies describe that notebook's kernel.
 */
class JupyterVarsFrameAccessor(val notebookProject: Project, val notebookFile: BackedNotebookVirtualFile) : PyFrameAccessor {
  private val commandExecutor = PythonJupyterVarsCommandExecutor.getInstance(notebookProject)
  /**
   * Guarded by the lock of loadValuesState; while false, that method adds the helpers and policy
   * commands to its request.
   */
  private var isHelpersInSysPathAdded: Boolean = false

  fun executeCommand(command: String): String = commandExecutor.executeCommand(command, notebookFile)

  override fun getProject(): Project {
    return notebookProject
  }

  /**
   * A null expression throws a plain Exception before anything is sent; the parsed value keeps
   * this accessor so its own children load through it later.
   */
  override fun evaluate(expression: String?, execute: Boolean, doTrunc: Boolean): PyDebugValue {
    if (expression == null) {
      throw Exception("Expression is empty")
    }

    val response = executeCommandAndLogDuration(EvaluateCommand.buildCommand(expression, doTrunc), EvaluateCommand::class.java)
    return JupyterVarsFrameParser.parseVar(response, this)
  }

  /**
   * All commands are joined with newlines into one execution, timed under GetFrameCommand. For
   * example, the first load with renderers configured sends four lines, later loads send two, and
   * later loads without renderers send only the frame request.
   */
  @Synchronized
  fun loadValuesState(): XValueChildrenList? {
    val commands = mutableListOf<String>()
    // The helpers path and loading policy are sent only with the first request
    if (!isHelpersInSysPathAdded) {
      commands.add(JupyterDebugProcess.createHelpersCommand(getProject(), notebookFile.file))
      commands.add(UpdatePolicyCommand.buildCommand())
    }

    // Read again on every load, so whatever renderers the settings hold at that moment are sent
    // each time.
    val usrRenderers = userTypeRenderers
    if (usrRenderers != null) {
      commands.add(SetTypeRenderersCommand.buildCommand(usrRenderers))
    }

    commands.add(GetFrameCommand.buildCommand(ProcessDebugger.GROUP_TYPE.DEFAULT))
    val commandResult = executeCommandAndLogDuration(commands.joinToString("\n"), GetFrameCommand::class.java)
    // Set once the command has run, and read or written only inside this synchronized method, so later loads send
    // just the renderers and the frame request, and a load that failed sends the helpers again.
    isHelpersInSysPathAdded = true
    return JupyterVarsFrameParser.parseFrameVars(commandResult, null, this)
  }

  /**
   * Any group other than SPECIAL, including null, requests the RETURN group.
   */
  override fun loadSpecialVariables(groupType: ProcessDebugger.GROUP_TYPE?): XValueChildrenList? {
    val isSpecialGroup = groupType == ProcessDebugger.GROUP_TYPE.SPECIAL
    val commandResult = executeCommandAndLogDuration(
      GetFrameCommand.buildCommand(if (isSpecialGroup) ProcessDebugger.GROUP_TYPE.SPECIAL else ProcessDebugger.GROUP_TYPE.RETURN),
      GetFrameCommand::class.java
    )
    val results = JupyterVarsFrameParser.parseFrameVars(commandResult, null, this)
    if (results != null) {
      // Starts loading of async values for the parsed results, with no stack frame.
      PyDebugValue.getAsyncValues(null, this, results)
    }

    return results
  }

  /**
   * A null variable yields an empty list rather than an error.
   */
  override fun loadVariableDefaultView(variable: PyDebugValue?): XValueChildrenList? {
    if (variable == null) return XValueChildrenList()
    val composedName = GetVariableCommand.composeName(variable)
    // A nonzero offset is put before the name with a tab, so offset 100 and composed name "x" give
    // "100\tx"; offset 0 sends the name alone.
    val fullVarName = if (variable.offset == 0) composedName else "${variable.offset}\t$composedName"
    val commandResult = executeCommandAndLogDuration(LoadVariableCommand.buildCommand(fullVarName), LoadVariableCommand::class.java)
    // An empty reply is reported as a JupyterExecutionException whose localized message names the
    // variable.
    if (commandResult.isEmpty()) throw JupyterExecutionException(JupyterBundle.message("jupyter.failed.to.load.variable", variable.name))
    return JupyterVarsFrameParser.parseFrameVars(commandResult, variable, this)
  }

  /**
   * The reply is parsed as the chunk of the requested window, labelled with the variable's name; a
   * null variable throws before a command is built.
   */
  override fun getArrayItems(variable: PyDebugValue?, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String?): ArrayChunk {
    if (variable == null) {
      throw Exception("Array is null")
    }

    val result = executeCommandAndLogDuration(ArrayCommand.buildCommand(variable, rowOffset, colOffset, rows, cols, format), ArrayCommand::class.java)
    return JupyterVarsFrameParser.parseArrayChunk(result, variable.name, this)
  }

  override fun changeVariable(variable: PyDebugValue?, expression: String?) {
    // Don't support
  }

  /**
   * The command and its parsing run inside a task given to the project's
   * PyDebugValueExecutionService, and the parser fills the passed async values from the reply.
   */
  override fun loadAsyncVariablesValues(frame: XStackFrame?, pyAsyncValues: List<PyAsyncValue<String>>) {
    val debugValueExecutionService = PyDebugValueExecutionService.getInstance(notebookProject)

    debugValueExecutionService.submitTask(this) {
      val commandResult = executeCommandAndLogDuration(
        LoadAsyncVariablesCommand.buildCommand(pyAsyncValues),
        LoadAsyncVariablesCommand::class.java
      )
      JupyterVarsFrameParser.parseAsyncValues(commandResult, pyAsyncValues, this)
    }
  }

  /**
   * A matching user type renderer decides the children; otherwise the default view is loaded by
   * command.
   */
  override fun loadVariable(variable: PyDebugValue?): XValueChildrenList? {
    if (variable == null) {
      return XValueChildrenList()
    }

    val renderer = getTypeRenderer(variable)
    return if (renderer != null) loadTypeRendererChildren(this, variable, renderer) else loadVariableDefaultView(variable)
  }

  override fun getSourcePositionForType(type: String?): XSourcePosition? {
    // Don't support
    return null
  }

  override fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition? {
    // Don't support
    return null
  }

  /**
   * Logged with the table command type as an extra field, so durations can be told apart per type.
   */
  override fun execTableCommand(command: String, commandType: TableCommandType, tableCommandParameters: TableCommandParameters?): String {
    return executeCommandAndLogDurationWithAdditionalFields(
      TableCommand.buildCommand(command, commandType, tableCommandParameters),
      TableCommand::class.java,
      commandType
    )
  }

  /**
   * Same path as table commands, but the command is built by ImageCommand and timed under that
   * class.
   */
  override fun execTableImageCommand(command: String, commandType: TableCommandType, tableCommandParameters: TableCommandParameters?): String {
    return executeCommandAndLogDurationWithAdditionalFields(
      ImageCommand.buildCommand(command, commandType, tableCommandParameters),
      ImageCommand::class.java,
      commandType
    )
  }

  /**
   * Sends the loading policy on its own, outside the bundle loadValuesState builds, and ignores
   * the reply.
   */
  fun executeUpdateLoadingPolicyCommand() {
    executeCommandAndLogDuration(
      UpdatePolicyCommand.buildCommand(),
      UpdatePolicyCommand::class.java
    )
  }

  /**
   * No command is sent here; the children come from JupyterRuntimeEnvService for the notebook's
   * underlying file.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    val xValueService = notebookProject.service<JupyterRuntimeEnvService>()
    return xValueService.getXValueChildrenList(notebookFile.file)
  }

  override fun showNumericContainer(value: PyDebugValue) {
    PyViewNumericContainerAction.showNumericViewer(notebookProject, value)
  }

  override fun isSimplifiedView(): Boolean {
    return PyDebuggerSettings.getInstance().isSimplifiedView
  }

  override fun getReferrersLoader(): PyReferrersLoader? {
    // Don't support
    return null
  }

  override fun getUserTypeRenderersLink(typeRendererId: String): XDebuggerTreeNodeHyperlink {
    return ConfigureTypeRenderersHyperLink(typeRendererId, getProject())
  }

  /**
   * Null when the settings instance is missing or has no applicable renderers, which makes
   * loadValuesState leave out the renderer command.
   */
  private val userTypeRenderers: ArrayList<PyUserTypeRenderer>?
    get() {
      val settings = PyUserTypeRenderersSettings.getInstance() ?: return null
      val renderers = settings.applicableRenderers
      return if (renderers.isEmpty()) null else renderers
    }

  /**
   * Times only the command execution, not parsing, and reports whole milliseconds, so a call of
   * 0.8 ms is logged as 0.
   */
  private fun executeCommandAndLogDuration(command: String, clazz: Class<*>): String {
    val mark = TimeSource.Monotonic.markNow()
    val res = executeCommand(command)
    val elapsed = mark.elapsedNow()
    JupyterPyVarsFrameAccessorCollector.logCommandExecuted(clazz, elapsed.inWholeMilliseconds)
    return res
  }

  /**
   * Same timing as executeCommandAndLogDuration, with the table command type also passed to the
   * collector.
   */
  private fun executeCommandAndLogDurationWithAdditionalFields(
    command: String,
    clazz: Class<*>,
    commandArg: TableCommandType
  ): String {
    val mark = TimeSource.Monotonic.markNow()
    val res = executeCommand(command)
    val elapsed = mark.elapsedNow()
    JupyterPyVarsFrameAccessorCollector.logCommandWithArgumentsExecuted(clazz, commandArg, elapsed.inWholeMilliseconds)
    return res
  }
}
