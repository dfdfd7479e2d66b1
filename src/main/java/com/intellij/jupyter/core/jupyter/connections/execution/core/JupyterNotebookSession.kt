package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope
import javax.swing.text.JTextComponent
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.vfs.VirtualFile

/** The id of a server session (REST /api/sessions), also the session of the kernel messages sent in it. */
data class JupyterNotebookSessionId(val id: String) {
  /**
   * Gives the bare id, not the data class form, wherever the id is turned into text.
   */
  override fun toString(): String = id
}

/** A notebook's session on a server: its kernel client and the file it runs for. */
class JupyterNotebookSession(
  val project: Project,
  val jupyterServer: JupyterServer,
  val kernelClient: JupyterKernelClient,
  override val sessionId: JupyterNotebookSessionId,
  val kernelId: String,
  val kernelSpec: JupyterKernelSpec,
  val virtualFile: BackedNotebookVirtualFile?,
  val pathFromRoot: String,
) : JupyterSessionData, Disposable {
  override fun dispose() {
    // The session owns its server object. Disposing the session disposes that server too, so
    // nothing else may keep using it afterwards.
    Disposer.dispose(jupyterServer)
  }

  override fun toString(): String = "JupyterNotebookSession($sessionId, kernel ${kernelSpec.name})"
}

/** Work for a notebook after its session is created, e.g. by a language plug-in. */
interface JupyterAfterSessionInitHandler {
  suspend fun postSessionInit(session: JupyterNotebookSession)

  companion object {
    val EP_NAME: ExtensionPointName<JupyterAfterSessionInitHandler> = ExtensionPointName("com.intellij.jupyter.afterSessionInitHandler")

    suspend fun postSessionInit(session: JupyterNotebookSession) {
      // Handlers run one after another in extension order, each awaited before the next. An
      // exception from one skips the rest.
      for (handler in EP_NAME.extensionList) handler.postSessionInit(session)
    }
  }
}

interface JupyterKernelClientListener {
  fun onWebSocketClosed(sessionId: String)

  companion object {
    @JvmField val TOPIC: Topic<JupyterKernelClientListener> = Topic.create("Jupyter kernel client", JupyterKernelClientListener::class.java)
  }
}

/** Receives a request's answers from the kernel, on the callback's channel (or all with ANY). */
interface JupyterExecutionCallback {
  val channel: JupyterMessageChannel
  /** Stops the delivery to this callback; set by the kernel client when the request is sent. */
  var finalizeCallback: () -> Unit

  fun onStatus(message: JupyterStatusMessage)
  fun onExecuteInput(message: JupyterMessage)
  fun onUpdateOutput(message: JupyterMessage)
  fun onExecuteReply(message: JupyterMessage)
  fun onDisplayData(message: JupyterMessage)
  fun onCommInfoReply(message: JupyterMessage)
  fun onInputRequest(message: JupyterInputRequestMessage)
  fun onClearOutput(message: JupyterMessage)
  fun onInspectReply(message: JupyterMessage)
  fun onCompleteReply(message: JupyterMessage)
  fun onDebugRequest(message: JupyterMessage)
  fun onDebugReply(message: JupyterMessage)
  fun onDebugEvent(message: JupyterMessage)
  fun onKernelInfoReply(message: JupyterMessage)
  fun expire()
}

abstract class JupyterExecutionCallbackAdapter : JupyterExecutionCallback {
  override val channel: JupyterMessageChannel get() = JupyterMessageChannel.ANY
  /**
   * A no-op until the kernel client sets it when the request is sent; calling it before then stops
   * nothing.
   */
  override var finalizeCallback: () -> Unit = {}

  override fun onStatus(message: JupyterStatusMessage) {}
  override fun onExecuteInput(message: JupyterMessage) {}
  override fun onUpdateOutput(message: JupyterMessage) {}
  override fun onExecuteReply(message: JupyterMessage) {}
  override fun onDisplayData(message: JupyterMessage) {}
  override fun onCommInfoReply(message: JupyterMessage) {}
  override fun onInputRequest(message: JupyterInputRequestMessage) {}
  override fun onClearOutput(message: JupyterMessage) {}
  override fun onInspectReply(message: JupyterMessage) {}
  override fun onCompleteReply(message: JupyterMessage) {}
  override fun onDebugRequest(message: JupyterMessage) {}
  override fun onDebugReply(message: JupyterMessage) {}
  override fun onDebugEvent(message: JupyterMessage) {}
  override fun onKernelInfoReply(message: JupyterMessage) {}
  override fun expire() {}
}

/** The kernel socket closed: a close from the server side means the kernel went away. */
internal class JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x2(private val client: JupyterKernelClient) : (Int, String, Boolean) -> Unit {
  override fun invoke(code: Int, reason: String, remote: Boolean) = client.onWebSocketClosed(code, reason, remote)
}

/** OK in the input dialog: the typed value goes to the kernel. */
internal class JupyterKernelClientOnInputRequestClosure1x1x1(
  private val client: JupyterKernelClient,
  private val message: JupyterInputRequestMessage,
  private val textComponent: JTextComponent,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The field's text is read when this runs, not when the dialog closed; an empty field sends an
   * empty string.
   */
  override suspend fun invoke(scope: CoroutineScope) = client.sendResult(message, textComponent.text)
}

/** Cancel in the input dialog: the kernel is interrupted, as input() cannot be answered with nothing. */
internal class JupyterKernelClientOnInputRequestClosure1x2x1(private val client: JupyterKernelClient) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = client.interrupt()
}

/** Runs the managed (IDE-run) Jupyter server for a notebook; given by the language plug-in that has the interpreter. */
interface ManagedJupyterServerRunner {
  fun isApplicable(project: Project, file: VirtualFile, kernelName: String): Boolean

  /** The running server, or null when the notebook stays offline. */
  suspend fun start(project: Project, file: VirtualFile, kernelName: String, settings: JupyterManagedServerConfig): JupyterServerExecution?

  companion object {
    val EP_NAME: ExtensionPointName<ManagedJupyterServerRunner> = ExtensionPointName("com.intellij.jupyter.managedServerRunner")

    /** Without an applicable runner the user is told so and this throws. */
    suspend fun startServer(project: Project, file: VirtualFile, kernelName: String, settings: JupyterManagedServerConfig): JupyterServerExecution? {
      // The first applicable runner in extension order is used, and later runners are not asked.
      val runner = EP_NAME.extensionList.firstOrNull { it.isApplicable(project, file, kernelName) }
                   ?: JupyterNotification.showNoManagedServerError(project, BackedNotebookVirtualFile.getOrLoadForDisposable(file, project), kernelName)
      // A null from the runner is passed on as is: the notebook then stays offline.
      return runner.start(project, file, kernelName, settings)
    }
  }
}
