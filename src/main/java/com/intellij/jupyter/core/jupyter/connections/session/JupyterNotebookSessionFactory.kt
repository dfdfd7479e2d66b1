/*
 * Starts a notebook's kernel on a Jupyter server and later ends it. The factory makes a new
 * JupyterServer for the connection parameters, picks a kernel from the server's specs, records it
 * in the notebook, opens a REST session and bundles all of this in a JupyterNotebookSession,
 * disposing the server if any step throws. The lifecycle manager deletes a cleared runtime's
 * session in the background and keeps that deletion for each file, so the next start can await it.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** What a session on a server is known by. */
interface JupyterSessionData {
  val sessionId: JupyterNotebookSessionId
}

/** A started session, or none with the kernel spec the notebook keeps offline. */
class JupyterSessionLaunchResult(val session: JupyterNotebookSession?, val kernelSpec: JupyterKernelSpec) {
  /**
   * Gives runtime settings built with the session when there is one, else offline settings that
   * keep the config and the kernel spec.
   */
  fun <C : JupyterServerConfig> asOfflineOrWithSession(
    config: C,
    withSession: (C, JupyterNotebookSession) -> JupyterNotebookRuntimeSettings,
  ): JupyterNotebookRuntimeSettings = session?.let { withSession(config, it) } ?: JupyterNotebookOfflineSettings(config, kernelSpec)
}

/** Starts a notebook's kernel on a server (REST session) and makes the kernel client that talks to it. */
class JupyterNotebookSessionFactory(private val project: Project) {
  suspend fun createWithKernelSpec(file: BackedNotebookVirtualFile, connParams: JupyterConnectionParameters): JupyterSessionLaunchResult {
    val server = JupyterServer(connParams)
    try {
      val specs = server.client.getKernelSpecs()
      val available = specs.path("kernelspecs")
      val wanted = file.notebook.kernelSpec
      // Uses the notebook's kernel if the server has it, else the server's default; e.g. a wanted
      // python3 that is missing, with default ir, gives ir.
      val kernelName = wanted?.name?.takeIf { available.has(it) } ?: specs.path("default").asText()
      val spec = available.path(kernelName).path("spec")
      val kernelSpec = JupyterKernelSpec(kernelName, spec.get("display_name")?.asText(), spec.get("language")?.asText())
      // A changed or missing kernel is written back to the notebook, but the user is told only
      // when a different kernel had been asked for.
      if (wanted?.name != kernelName) {
        if (wanted != null) JupyterNotification.showChangeKernelNotification(project, wanted.name, kernelName)
        file.notebook.kernelSpec = kernelSpec
      }
      val path = pathFromRoot(file.file)
      val answer = server.client.createSession(path, file.file.name, kernelName)
      val sessionId = JupyterNotebookSessionId(answer.path("id").asText())
      val kernelId = answer.path("kernel").path("id").asText()
      val kernelClient = JupyterKernelClient(project, kernelSpec, server, kernelId, sessionId, JupyterWebViewClient(file.file), file.file)
      return JupyterSessionLaunchResult(
        JupyterNotebookSession(project, server, kernelClient, sessionId, kernelId, kernelSpec, file, path), kernelSpec)
    }
    catch (t: Throwable) {
      // The server was made here, so it is disposed before the error goes on, and the caller has
      // nothing to clean up.
      Disposer.dispose(server)
      throw t
    }
  }

  /** The notebook's path as the server sees it: relative to the project, else its name. */
  private fun pathFromRoot(file: VirtualFile): String {
    val base = project.basePath?.let { Path.of(it) }
    val path = file.toNioPath()
    // Server paths use forward slashes; a file outside the project, or in a project without a base
    // path, is sent by its name alone.
    return if (base != null && path.startsWith(base)) base.relativize(path).toString().replace('\\', '/') else file.name
  }
}

/** Ends the sessions of cleared runtimes, so a new session for a file starts only after the old one is gone. */
class JupyterSessionLifecycleManager(private val project: Project, private val scope: CoroutineScope) {
  private val terminations = ConcurrentHashMap<VirtualFile, Deferred<Unit>>()

  suspend fun ensurePreviousSessionTerminated(file: VirtualFile) {
    // Returns at once when no deletion is pending; a failed deletion rethrows here.
    terminations[file]?.await()
  }

  fun clearRuntime(file: VirtualFile, runtime: JupyterNotebookRuntimeSettings?): Deferred<Unit> {
    // A runtime without a session has nothing to end, so an already completed deferred is
    // returned.
    val session = (runtime as? com.intellij.jupyter.core.jupyter.connections.execution.notebook.WithSession)?.session
                  ?: return CompletableDeferred(Unit)
    val termination = scope.async {
      try {
        session.kernelClient.deleteSession()
      }
      finally {
        // The session is disposed even when the delete call throws.
        Disposer.dispose(session)
        terminations.remove(file)
      }
    }
    // A second clear for the same file replaces the entry, so later awaits wait only for the
    // latest deletion.
    terminations[file] = termination
    return termination
  }

  override fun toString(): String = "JupyterSessionLifecycleManager(${project.name})"
}
