/*
 * Starts and tracks managed Jupyter server processes. start picks the interpreter and claims the
 * project-and-config slot in a concurrent map, so concurrent callers share one
 * JupyterServerExecution. launch then moves that execution through Starting, possibly
 * PackageInstalling, and then Started or Finished. It builds the command line, starts the process
 * and hands it to a handler shown in the server tool window. It then waits until a URL that the
 * server prints completes a deferred with the connection parameters. A state listener frees the
 * slot once the server finishes or stops, so the next start launches a new process.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterNoSdkInstalledException
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.ui.notifyJupyterServerStarted
import com.intellij.jupyter.py.connections.managed.toolwindow.JupyterServerToolWindowService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PySdkPopupFactory
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.getPythonSdk
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the managed Jupyter server of a Python notebook: the Jupyter app that [JupyterPackageUtils] chooses for the
 * interpreter of the notebook's module, else of the project (installing the notebook package when it has none), on
 * loopback with a free port and a new token, with the config's arguments, environment and password. The server's URL is
 * read from what it prints. The notebooks of a project share one server per config; it stops when the project closes.
 */
class PyManagedJupyterServerRunner : ManagedJupyterServerRunner {
  /**
   * An entry exists from the moment a start claims it until its execution reports Finished or
   * Stopped, so a second start during launch gets an execution that is not yet connected.
   */
  private val servers = ConcurrentHashMap<Pair<Project, String>, JupyterServerExecution>()

  /**
   * True only for notebooks backed by a notebook model whose language is Python or a dialect of
   * it; a file that is not backed gives false.
   */
  override fun isApplicable(project: Project, file: VirtualFile, kernelName: String): Boolean =
    BackedNotebookVirtualFile.takeIfBacked(file)?.notebook?.language?.isKindOf("Python") == true

  override suspend fun start(project: Project, file: VirtualFile, kernelName: String, settings: JupyterManagedServerConfig): JupyterServerExecution {
    val module = ModuleUtilCore.findModuleForFile(file, project)
    // The interpreter of the file's module comes first, and the project's interpreter is the
    // fallback.
    val sdk = PythonSdkUtil.findPythonSdk(module) ?: project.getPythonSdk()
    if (sdk == null) {
      // The interpreter popup needs a module, but the exception is thrown with or without one.
      module?.let { PySdkPopupFactory.createAndShow(it) }
      throw JupyterNoSdkInstalledException(JupyterRemoteBundle.message("Jupyter.managed.server.sdk.is.not.selected"))
    }
    val key = project to settings.id
    // Created before the map check so putIfAbsent can insert it atomically; when another entry is
    // already there, this one is dropped unused.
    val execution = JupyterServerExecution()
    // A running or starting server of the config is reused; its callers wait for its address.
    servers.putIfAbsent(key, execution)?.let { return it }
    // remove(key, execution) drops only this execution's own entry, so a late state change cannot
    // evict a newer server under the same key.
    execution.addStateListener { if (it is JupyterServerFinished || it is JupyterServerStopped) servers.remove(key, execution) }
    try {
      launch(project, sdk, settings, execution)
    }
    catch (e: Throwable) {
      // Waiting callers see the error, and the Finished state lets the listener above free the
      // slot before the exception goes on to this caller.
      execution.setFailed(e)
      execution.changeState(JupyterServerFinished(null))
      throw e
    }
    return execution
  }

  private suspend fun launch(project: Project, sdk: Sdk, settings: JupyterManagedServerConfig, execution: JupyterServerExecution) {
    execution.changeState(JupyterServerStarting)
    // With no start app detected, the package is installed and installPackage's result becomes the
    // app; a null result fails with IllegalStateException.
    val app = JupyterPackageUtils.detectStartApp(project, sdk) ?: run {
      execution.changeState(JupyterServerPackageInstalling)
      checkNotNull(JupyterPackageUtils.installPackage(project, sdk))
    }
    // Port 0 asks the system for a free loopback port; the socket is closed at once, leaving the
    // number for the server's --port.
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    // 24 random bytes give a 48-character hex token.
    val token = randomHex(24)
    // --allow-root is added only when the IDE runs as root. The config's argv is split on spaces,
    // tabs and newlines with no quote handling, so "a  b" becomes [a, b].
    val command = listOf(sdk.homePath!!, "-m", app, "--no-browser", "--ip=127.0.0.1", "--port=$port") +
                  listOf("--allow-root").filter { System.getProperty("user.name") == "root" } +
                  passwordArguments(settings.password) +
                  settings.argv.split(' ', '\t', '\n').filter { it.isNotEmpty() }
    // With no project base path, null keeps the IDE's own working directory.
    val process = ProcessBuilder(command).directory(project.basePath?.let(::File)).apply {
      environment().putAll(settings.environmentVariables)
      // Set after the config's variables, so a JUPYTER_TOKEN there cannot replace the generated
      // token.
      environment()["JUPYTER_TOKEN"] = token
    }.start()
    val handler = JupyterManagedServerProcessHandler(process, command.joinToString(" "))
    // Completed by whichever comes first, a printed URL or the process ending; later completions
    // have no effect.
    val address = CompletableDeferred<JupyterConnectionParameters>()
    handler.addProcessListener(object : ProcessListener {
      // Every chunk of output is scanned, but only the first match counts; fromUrl reads the
      // printed address, and the generated token replaces the printed one.
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // The server prints its address with the token hidden when it comes from the environment.
        URL_PATTERN.find(event.text)?.let { address.complete(JupyterConnectionParameters.fromUrl(it.value, settings).copy(token = token)) }
      }

      override fun processTerminated(event: ProcessEvent) {
        // If the server dies before printing its URL, the await below throws this exception; once
        // started, only the Finished state has any effect.
        address.completeExceptionally(JupyterManagedServerExited("The Jupyter server exited with code ${event.exitCode}"))
        execution.changeState(JupyterServerFinished(event.exitCode))
      }
    })
    val parameters = try {
      // Tab setup runs on the event dispatch thread.
      withContext(Dispatchers.EDT) {
        project.service<JupyterServerToolWindowService>().setupTabInToolbar(handler, JupyterRuntimeManagedServerInfo(settings.id, settings.name))
      }
      // Registered before the wait, so closing the project also ends a server that has not yet
      // printed its address.
      Disposer.register(project) { if (!handler.isProcessTerminated) handler.destroyProcess() }
      // Output is delivered to listeners only after startNotify, which is why the listener above
      // is added first.
      handler.startNotify()
      address.await()
    }
    catch (e: Throwable) {
      // A failure or cancellation during setup or the wait kills the process, and start then marks
      // the execution failed.
      process.destroy()
      throw e
    }
    // The execution gets its parameters, then the Started state, and only then is the user
    // notified.
    execution.setConnected(parameters)
    execution.changeState(JupyterServerStarted(parameters))
    notifyJupyterServerStarted(project, parameters)
  }

  /** The server asks for the password, stored as the salted hash that Jupyter's apps read (notebook 6 and the server-based ones). */
  private fun passwordArguments(password: String): List<String> {
    // An empty password adds no arguments, so only the token guards the server.
    if (password.isEmpty()) return emptyList()
    val salt = randomHex(6)
    // For salt s, the value is SHA-1 over password followed by s, as 40 hex digits; with the
    // 12-character salt the argument reads sha1:s:digest.
    val digest = MessageDigest.getInstance("SHA-1").digest((password + salt).toByteArray()).joinToString("") { "%02x".format(it) }
    // The same value is given as NotebookApp.password and as ServerApp.password, so either app
    // picks it up.
    return listOf("NotebookApp", "ServerApp").map { "--$it.password=sha1:$salt:$digest" }
  }

  /**
   * Each byte becomes two lowercase hex digits, so the string is twice as long as bytes.
   */
  private fun randomHex(bytes: Int): String = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

  private companion object {
    val URL_PATTERN = Regex("""https?://127\.0\.0\.1:\d+/\S*""")
  }
}
