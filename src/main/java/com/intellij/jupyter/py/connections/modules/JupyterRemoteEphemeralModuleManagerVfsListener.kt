/*
 * Listens for remote Jupyter file events and, when an authority-created event has a file, hands
 * that file via launchEdt to the project's ephemeral module manager to ensure its module is
 * initialized.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.project.Project

class JupyterRemoteEphemeralModuleManagerVfsListener(val project: Project) : JupyterVFileEvent.Listener {
  override fun invoke(event: JupyterVFileEvent) {
    val manager = JupyterRemoteEphemeralModuleManager.getInstance(project)
    if (event is JupyterVFileEvent.AuthorityCreated) {
      // Events of this kind with no file are dropped.
      val file = event.file ?: return
      launchEdt {
        manager.ensureModuleInitialized(file)
      }
    }
  }
}
