/*
 * Records how long each command of the variables view took. A plain command logs its class and
 * duration, and a table command also logs its TableCommandType.
 */
package com.intellij.jupyter.py.stat

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.jetbrains.python.tables.TableCommandType

/** Statistics of the variables view's commands: which command ran and how long it took. */
internal object JupyterPyVarsFrameAccessorCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("jupyter.py.vars.frame.accessor", 1)
  private val COMMAND = EventFields.Class("command")
  private val TABLE_COMMAND = EventFields.Enum<TableCommandType>("table_command")
  private val DURATION = EventFields.Long("duration_ms")
  private val commandExecuted = GROUP.registerVarargEvent("command.executed", COMMAND, DURATION)
  /**
   * This event has the same class and duration fields as commandExecuted, plus the enum field that
   * holds the table command type.
   */
  private val tableCommandExecuted = GROUP.registerVarargEvent("table.command.executed", COMMAND, TABLE_COMMAND, DURATION)

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * durationMs is logged as given, so callers must measure it in milliseconds.
   */
  fun logCommandExecuted(clazz: Class<*>, durationMs: Long) = commandExecuted.log(COMMAND.with(clazz), DURATION.with(durationMs))

  fun logCommandWithArgumentsExecuted(clazz: Class<*>, commandType: TableCommandType, durationMs: Long) =
    tableCommandExecuted.log(COMMAND.with(clazz), TABLE_COMMAND.with(commandType), DURATION.with(durationMs))
}
