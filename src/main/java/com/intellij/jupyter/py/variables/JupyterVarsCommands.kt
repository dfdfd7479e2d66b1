package com.intellij.jupyter.py.variables

import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.jetbrains.python.debugger.PyAsyncValue
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyUserTypeRenderer
import com.jetbrains.python.debugger.pydev.GetVariableCommand
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType

// The variables view's commands: Python code that calls the kernel helper pydev_jupyter_vars, which prints its answer.

/** [text] as a Python string literal. */
private fun quote(text: String): String =
  "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "'"

/**
 * Every command starts with the debug process's prefix, imports the helper, then calls it on the
 * next line.
 */
private fun varsCall(call: String): String = "${JupyterDebugProcess.PYDEV_COMMAND_PREFIX}import pydev_jupyter_vars\npydev_jupyter_vars.$call\n"

object EvaluateCommand {
  /**
   * The expression goes through quote, so its quotes and newlines stay inside the literal; doTrunc
   * becomes a Python bool.
   */
  fun buildCommand(expression: String, doTrunc: Boolean): String = varsCall("evaluate(${quote(expression)}, ${if (doTrunc) "True" else "False"})")
}

/** Whether values load with the variables or only when asked for, as the debugger settings say. */
object UpdatePolicyCommand {
  /**
   * The setting's enum constant name is sent as a string.
   */
  fun buildCommand(): String = varsCall("set_loading_policy(${quote(PyDebuggerSettings.getInstance().valuesPolicy.name)})")
}

object SetTypeRenderersCommand {
  fun buildCommand(renderers: List<PyUserTypeRenderer>): String =
    varsCall("set_type_renderers([${renderers.joinToString { "(${quote(it.toType)}, ${quote(it.expression)})" }}])")
}

object GetFrameCommand {
  /**
   * The group type is sent by its enum name.
   */
  fun buildCommand(groupType: ProcessDebugger.GROUP_TYPE): String = varsCall("get_frame(${quote(groupType.name)})")
}

/** The children of a variable, by its path of names (an offset first for the next page of a large container). */
object LoadVariableCommand {
  fun buildCommand(fullVarName: String): String = varsCall("load_variable(${quote(fullVarName)})")
}

object ArrayCommand {
  /**
   * Offsets and sizes go in as Python ints; a null format is sent as "%".
   */
  fun buildCommand(variable: PyDebugValue, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String?): String =
    varsCall("get_array(${quote(GetVariableCommand.composeName(variable))}, $rowOffset, $colOffset, $rows, $cols, ${quote(format ?: "%")})")
}

object LoadAsyncVariablesCommand {
  fun buildCommand(values: List<PyAsyncValue<String>>): String =
    varsCall("load_async_values([${values.joinToString { quote(GetVariableCommand.composeName(it.debugValue)) }}])")
}

/** A command of a data view about the table variable [command] names. */
object TableCommand {
  @Suppress("UNUSED_PARAMETER")
  fun buildCommand(command: String, commandType: TableCommandType, tableCommandParameters: TableCommandParameters?): String =
    varsCall("exec_table_command(${quote(command)}, ${quote(commandType.name)})")
}

/** A data view's command whose answer is an image of the table variable [command] names. */
object ImageCommand {
  /**
   * Same text as TableCommand for the same arguments.
   */
  fun buildCommand(command: String, commandType: TableCommandType, tableCommandParameters: TableCommandParameters?): String =
    TableCommand.buildCommand(command, commandType, tableCommandParameters)
}
