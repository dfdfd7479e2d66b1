package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.util.messages.Topic

/** A change of the remote Jupyter file system, told to the open projects. */
sealed class JupyterVFileEvent {
  /** The file system loaded the first file of a server's [authority]; [file] is that file, when there is one. */
  class AuthorityCreated(val authority: String, val file: JupyterRemoteVirtualFile?) : JupyterVFileEvent()

  /** Hears the events of the remote file system in a project (plugin.xml's projectListeners). */
  interface Listener {
    /**
     * Called on the publishing thread, synchronously with the change.
     */
    fun invoke(event: JupyterVFileEvent)
  }

  companion object {
    /**
     * A project-level topic, so each open project's bus carries its own events.
     */
    @Topic.ProjectLevel
    val TOPIC: Topic<Listener> = Topic(Listener::class.java)
  }
}
