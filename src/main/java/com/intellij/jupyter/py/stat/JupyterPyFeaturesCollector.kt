/*
 * Reports Jupyter usage for Python SDKs to the IDE's feature usage statistics through a counter
 * collector. Both events live in one event group that `getGroup` returns. One event records the
 * result of a Jupyter package install, including the OS, the Python version and the interpreter
 * kind. The other records the parameters of the SDK that Jupyter was started with. The event
 * fields are declared once, and the matching event's log call fills them in.
 */
package com.intellij.jupyter.py.stat

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.BooleanEventField
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.system.OS
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.statistics.EXECUTION_TYPE
import com.jetbrains.python.statistics.INTERPRETER_TYPE
import com.jetbrains.python.statistics.PYTHON_IMPLEMENTATION
import com.jetbrains.python.statistics.PYTHON_VERSION
import com.jetbrains.python.statistics.executionType
import com.jetbrains.python.statistics.interpreterType
import com.jetbrains.python.statistics.getPythonSpecificInfo
import com.jetbrains.python.statistics.version

internal object JupyterPyFeaturesCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  private val GROUP = EventLogGroup("jupyter.py.features", 5)
  private val OS_TYPE: EnumEventField<OS> = EventFields.Enum<OS>("OS")
  private val DURATION: LongEventField = EventFields.Long("duration_sec")
  private val IS_SUCCESS: BooleanEventField = EventFields.Boolean("success")

  /**
   * Despite its name, this event is logged for both successful and failed installs, with the
   * outcome carried in the success field.
   */
  private val installFailed = GROUP.registerVarargEvent("jupyter.package.install",
                                                "Jupyter Package install conditions",
                                                IS_SUCCESS, OS_TYPE, PYTHON_VERSION, EXECUTION_TYPE, INTERPRETER_TYPE, DURATION)
  private val sdkUsed = GROUP.registerVarargEvent("jupyter.py.started.with.sdk",
                                                  "SDK parameters of interpreter with which Jupyter was started.",
                                                  EventFields.Language, PYTHON_VERSION, PYTHON_IMPLEMENTATION, EXECUTION_TYPE, INTERPRETER_TYPE)

  /**
   * Calls with a null or non-Python SDK log nothing. Otherwise the SDK's Python-specific info
   * supplies the values for this event's fields.
   */
  fun sdkIsUsedForJupyter(pythonSdk: Sdk?) {
    if (pythonSdk == null) return
    if (!PythonSdkUtil.isPythonSdk(pythonSdk)) return
    val event = pythonSdk.getPythonSpecificInfo()
    sdkUsed.log(event)
  }

  fun packageInstallResult(isSuccess: Boolean, sdk: Sdk, durationMs: Long) {
    // Duration is reported in seconds, rounded down to tens of seconds
    val durationInTensOfSeconds = durationMs / 10000
    installFailed.log(
      IS_SUCCESS.with(isSuccess),
      PYTHON_VERSION.with(sdk.version.toPythonVersion()),
      EXECUTION_TYPE.with(sdk.executionType.value),
      INTERPRETER_TYPE.with(sdk.interpreterType.value),
      OS_TYPE.with(OS.CURRENT),
      DURATION.with(durationInTensOfSeconds * 10)
    )
  }

}
