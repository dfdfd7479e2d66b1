package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellMetadata
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/** The file a data-input cell's run loads, carried by the task that makes its load code. */
class JupyterDataInputGenerateCodeTaskData(val metadata: JupyterDataInputCellMetadata) {
  /**
   * The key under which the generate-code task carries this data.
   */
  companion object {
    val Key: Key<JupyterDataInputGenerateCodeTaskData> = com.intellij.openapi.util.Key.create("JupyterDataInputGenerateCodeTaskData")
  }
}

/** Code that stops a run with an error message, in the notebook's language; null for a language it cannot write. */
object JupyterDataInputErrorMessageFactory {
  /**
   * Python kernels and any language whose id is "Jupyter" get a raise of ValueError; every other
   * language gives null.
   */
  fun makeErrorMessage(text: String, language: Language): String? =
    if (language.isKindOf("Python") || language.id == "Jupyter") "raise ValueError(${pythonString(text)})" else null

  /**
   * Backslashes are escaped first, so the ones added for quotes and newlines are not doubled
   * again. Example: a"b becomes "a\"b".
   */
  private fun pythonString(text: String): String = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
}

/** An error of the task that makes a data-input cell's load code is shown to the user. */
class JupyterDataInputFileTaskExecutorCreateTasksIfApplicableGenerateCodeTaskClosure(private val project: Project) : suspend (Throwable) -> Unit {
  override suspend fun invoke(e: Throwable) = JupyterNotification.displayAndLogError(project, e)
}
