package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.executeAndReadStdout
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Runs the variables view's commands on a notebook's kernel, silently: they leave no history and no execution count. */
@Service(Service.Level.PROJECT)
class PythonJupyterVarsCommandExecutor(private val project: Project) {
  /** What [command] printed; throws [JupyterExecutionException] without a session or when the command fails. */
  fun executeCommand(command: String, notebookFile: BackedNotebookVirtualFile): String {
    // Without a session for the notebook it throws at once instead of waiting.
    val session = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookFile)
                  ?: throw JupyterExecutionException(JupyterBundle.message("jupyter.variables.no.jupyter.session.for.file"))
    // Waits at most COMMAND_TIMEOUT_SECONDS, 60 seconds, for the printed output.
    return session.executeAndReadStdout(command, true, COMMAND_TIMEOUT_SECONDS)
  }

  companion object {
    private const val COMMAND_TIMEOUT_SECONDS = 60L

    /**
     * A project service: one executor per project.
     */
    fun getInstance(project: Project): PythonJupyterVarsCommandExecutor = project.getService(PythonJupyterVarsCommandExecutor::class.java)
  }
}
