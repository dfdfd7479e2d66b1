/*
 * After a notebook session starts, checks its project and file with
 * isRemoteRemoteJupyterServerSettings and, when that holds, sets up remote libraries for the
 * session's path from root.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterAfterSessionInitHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

class PyJupyterAfterSessionInitHandler : JupyterAfterSessionInitHandler {
  override suspend fun postSessionInit(session: JupyterNotebookSession) {
    val project = session.project
    val virtualFile = session.virtualFile?.file

    // A session with no file ends the hook here, and no check is made.
    if (isRemoteRemoteJupyterServerSettings(project, virtualFile ?: return)) {
      PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, virtualFile, session.pathFromRoot)
    }
  }

}
