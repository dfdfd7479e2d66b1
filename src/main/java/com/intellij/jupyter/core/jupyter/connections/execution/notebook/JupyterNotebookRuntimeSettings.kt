/*
 * Describes a notebook's runtime as a sealed set of states: offline with only a kernel spec, or
 * with a live session, either on a configured server or on a managed server together with its
 * execution. NotebookRuntimeStore keeps at most one runtime per file in a concurrent map, and its
 * putIfAbsent lets callers that race settle on one runtime. Two message bus topics announce a
 * session's creation and its coming termination.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

/** How a notebook runs: on which server config, and with which session if one is up. */
sealed interface JupyterNotebookRuntimeSettings {
  /**
   * The server config the runtime was chosen from; every state has one, session or not.
   */
  val connectionSettings: JupyterServerConfig
}

/**
 * Lets code that needs the session match WithSession instead of each session class.
 */
interface WithSession {
  val session: JupyterNotebookSession
}

/**
 * Sealed, so the two session states defined here are the only ones.
 */
sealed class JupyterNotebookRuntimeSettingsWithSession : JupyterNotebookRuntimeSettings, WithSession

/** No server could be had: the notebook keeps its kernel spec. */
class JupyterNotebookOfflineSettings(override val connectionSettings: JupyterServerConfig, val kernelSpec: JupyterKernelSpec) : JupyterNotebookRuntimeSettings

class JupyterNotebookSessionSettings(override val connectionSettings: JupyterServerConfig,
                                     override val session: JupyterNotebookSession) : JupyterNotebookRuntimeSettingsWithSession()

class ManagedJupyterServerNotebookSessionSettings(override val connectionSettings: JupyterServerConfig,
                                                  val server: JupyterServerExecution,
                                                  override val session: JupyterNotebookSession) : JupyterNotebookRuntimeSettingsWithSession() {
  /**
   * Another name for server; both give the same execution.
   */
  val jupyterServerExecution: JupyterServerExecution get() = server
}

/** The runtime of each notebook, by its original file. */
class NotebookRuntimeStore {
  /**
   * Keyed by the notebook's file; when two callers put for the same file, the second caller's
   * putIfAbsent returns the first caller's runtime, not its own.
   */
  private val runtimes = ConcurrentHashMap<VirtualFile, JupyterNotebookRuntimeSettings>()

  fun get(file: VirtualFile): JupyterNotebookRuntimeSettings? = runtimes[file]
  fun contains(file: VirtualFile): Boolean = runtimes.containsKey(file)
  fun remove(file: VirtualFile): JupyterNotebookRuntimeSettings? = runtimes.remove(file)
  /**
   * A list copied from the map's entries; changes made later are not in it.
   */
  fun all(): List<Pair<VirtualFile, JupyterNotebookRuntimeSettings>> = runtimes.entries.map { it.key to it.value }
  fun clear() = runtimes.clear()

  /** Stores the runtime unless one is there already; answers the one stored. */
  fun putIfAbsent(file: VirtualFile, runtime: JupyterNotebookRuntimeSettings): JupyterNotebookRuntimeSettings =
    runtimes.putIfAbsent(file, runtime) ?: runtime
}

interface JupyterSessionLifetimeListener {
  /**
   * The file may be null.
   */
  fun sessionWillTerminate(file: BackedNotebookVirtualFile?)
}

/**
 * Listeners hear of a session before it ends, with its notebook file.
 */
@JvmField
val JUPYTER_SESSION_LIFETIME_TOPIC: Topic<JupyterSessionLifetimeListener> =
  Topic.create("Jupyter session lifetime", JupyterSessionLifetimeListener::class.java)

interface JupyterRuntimeListener {
  // Called with the new session once it exists.
  fun sessionCreated(session: JupyterNotebookSession)

  companion object {
    @JvmField val TOPIC: Topic<JupyterRuntimeListener> = Topic.create("Jupyter runtime", JupyterRuntimeListener::class.java)
  }
}
