// Stand-in for the Python plug-in's statistics fields of an interpreter: its version, implementation, and how it runs.
package com.jetbrains.python.statistics

import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.openapi.projectRoots.Sdk

val PYTHON_VERSION: StringEventField = StringEventField("python_version")
val PYTHON_IMPLEMENTATION: StringEventField = StringEventField("python_implementation")
val EXECUTION_TYPE: StringEventField = StringEventField("executionType")
val INTERPRETER_TYPE: StringEventField = StringEventField("interpreterType")

/** A value of a statistics field. */
class PyStatisticValue(val value: String)

/** The interpreter's language version, e.g. "3.11"; unknown here without running it. */
class PyInterpreterVersion(private val text: String?) {
  fun toPythonVersion(): String? = text
}

val Sdk.version: PyInterpreterVersion get() = PyInterpreterVersion(null)
val Sdk.executionType: PyStatisticValue get() = PyStatisticValue("local")
val Sdk.interpreterType: PyStatisticValue get() = PyStatisticValue("regular")

/**
 * Reports CPython for every interpreter, where the plug-in reports the implementation it detects.
 */
fun Sdk.getPythonSpecificInfo(): List<EventPair<*>> =
  listOf(PYTHON_IMPLEMENTATION.with("CPython"), EXECUTION_TYPE.with(executionType.value), INTERPRETER_TYPE.with(interpreterType.value))

/** The interpreter's language level, from what it says its version is. */
fun getVersion(sdk: Sdk): com.jetbrains.python.psi.LanguageLevel = com.jetbrains.python.psi.LanguageLevel.fromPythonVersion(sdk.versionString)
