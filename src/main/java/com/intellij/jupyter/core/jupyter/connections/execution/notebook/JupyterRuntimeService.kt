/*
 * Keeps one Jupyter runtime per notebook in a project, stored under the notebook's original
 * virtual file, and hands out its kernel session. getOrCreateSession runs on the Default
 * dispatcher under a per-file mutex, waits for any earlier teardown, then reuses a stored session
 * or builds one from the file's server config: a configured server or a managed server started
 * here. Clearing resets editor-side execution state, announces the termination on the message bus,
 * drops the store entry and lock, and hands shutdown to the lifecycle manager, whose Deferred
 * callers can await. Launched sessions are registered as disposable children of the service and go
 * away with it.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.JupyterRestoreRemoteSessionWatch
import com.intellij.jupyter.core.editor.getExecutionInfo
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterNoSdkInstalledException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterAfterSessionInitHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.session.JupyterNotebookSessionFactory
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionLifecycleManager
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.helper.originalVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Project-level service, so each open project has its own runtime store and locks.
 */
@Service(Service.Level.PROJECT)
class JupyterRuntimeService(
  private val project: Project,
  coroutineScope: CoroutineScope
) : Disposable {
  /**
   * Values may be offline settings or settings carrying a session (WithSession), and lookups
   * always use the original file, not the editor's view of it.
   */
  private val runtimeStore = NotebookRuntimeStore()
  private val lifecycle = JupyterSessionLifecycleManager(project, coroutineScope)
  private val sessionFactory = JupyterNotebookSessionFactory(project)

  /**
   * Locks that are used to guard concurrent access to a certain notebook.
   */
  private val fileLocks = ConcurrentHashMap<VirtualFile, Mutex>()

  companion object {
    // Lets Java callers use JupyterRuntimeService.getInstance(project).
    @JvmStatic
    fun getInstance(project: Project): JupyterRuntimeService = project.service()
  }

  override fun dispose() {
    // The predicate accepts every child, so all sessions registered through
    // Disposer.register(this, ...) are disposed before the store is emptied.
    Disposer.disposeChildren(this) { true }
    runtimeStore.clear()
  }

  suspend fun switchKernel(file: BackedNotebookVirtualFile, kernelSpec: JupyterKernelSpec) {
    val originalFile = file.originFile
    // Awaiting the teardown first means the old kernel is shut down before the kernel spec is
    // replaced.
    clearRuntime(originalFile).await()

    file.notebook.kernelSpec = kernelSpec
    val connectionSettings = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file.originFile, project)
    // error throws IllegalStateException when the config yields no connection parameters.
    val connParams = connectionSettings.getConnectionParameters(project, file.originFile)
                     ?: error("Cannot setup connection params")
    // The session launched with the new kernel spec is tied to this service's disposal.
    val sessionLaunchSettings = sessionFactory.createWithKernelSpec(file, connParams)
    sessionLaunchSettings.session?.let {
      Disposer.register(this, it)
    }
  }

  fun getFilesForSession(session: JupyterSessionData): List<VirtualFile> {
    // Linear scan matching by sessionId, so several files sharing one session are all returned.
    return runtimeStore.all().mapNotNull { (file, settings) ->
      if (settings is WithSession &&
          settings.session.sessionId == session.sessionId)
        file
      else
        null
    }
  }

  /**
   * Because the key is the original file, a notebook view and its origin give the same answer.
   */
  fun hasActiveSession(file: VirtualFile): Boolean = runtimeStore.contains(file.originalVirtualFile)

  fun getSession(file: VirtualFile): JupyterNotebookSession? =
    (runtimeStore.get(file.originalVirtualFile) as? WithSession)?.session

  fun getNotebookSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    return getSession(file.file)
  }

  suspend fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    // The lock is keyed by the original file, so concurrent callers for one notebook run one at a
    // time and later ones find the stored session instead of launching another.
    return withContext(Dispatchers.Default) {
      withFileLock(file.originFile) {
        buildOrReuseSession(file)
      }
    }
  }

  suspend fun recreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    // The old runtime is fully cleared before a new one is built; the restart notification shows
    // only if a session was actually created.
    clearRuntime(file.file).await()
    val session = getOrCreateSession(file) ?: return null
    JupyterNotification.showServerRestartNotification(project, session.jupyterServer.connectionParameters.uri)
    return session
  }

  fun getRuntime(file: VirtualFile) = runtimeStore.get(file.originalVirtualFile)

  /**
   * Clears runtime of [file] and, if any, its clients.
   */
  fun clearRuntime(file: VirtualFile): Deferred<Unit> {
    // Every text editor open on the file has its execution info and remote-session watch reset.
    FileEditorManager.getInstance(project).getEditors(file).filterIsInstance<TextEditor>()
      .forEach {
        it.editor.getExecutionInfo()?.reset()
        JupyterRestoreRemoteSessionWatch.getRemoteSessionWatch(it.editor)?.reset()
      }
    return internalClearRuntimeForFile(file)
  }

  /**
   * Clears runtime of the [Editor.getVirtualFile] for the [editor] and, if any, its clients.
   */
  fun clearRuntime(editor: Editor): Deferred<Unit> {
    editor.getExecutionInfo()?.reset()
    JupyterRestoreRemoteSessionWatch.getRemoteSessionWatch(editor)?.reset()
    val file = editor.virtualFile
    // An editor without a file only gets its editor-side state reset; an already completed
    // Deferred is returned.
    if (file == null)
      return CompletableDeferred(Unit)
    else
      return internalClearRuntimeForFile(file)
  }

  /**
   * Internal API! Use clearRuntime
   * Clears runtime of [file].
   */
  private fun internalClearRuntimeForFile(file: VirtualFile): Deferred<Unit> {
    val originalFile = file.originalVirtualFile
    val backedFile = BackedNotebookVirtualFile.takeBackend(file)
    // Listeners are told synchronously, before the entry is removed from the store.
    project.messageBus.syncPublisher(JUPYTER_SESSION_LIFETIME_TOPIC).sessionWillTerminate(backedFile)
    val runtime = runtimeStore.remove(originalFile)
    fileLocks.remove(file)
    // The returned Deferred completes when the lifecycle manager finishes tearing the runtime
    // down.
    return lifecycle.clearRuntime(originalFile, runtime)
  }

  private suspend fun buildOrReuseSession(
    file: BackedNotebookVirtualFile,
  ): JupyterNotebookSession? {
    val originalFile = file.originFile

    val log = Logger.getInstance(JupyterRuntimeService::class.java)
    if (log.isDebugEnabled) {
      log.debug("Get or create session for $file")
    }
    // Suspends until any earlier teardown of this notebook has finished.
    lifecycle.ensurePreviousSessionTerminated(originalFile)

    var maybeRuntime: JupyterNotebookRuntimeSettings? = runtimeStore.get(originalFile)

    // Offline settings are discarded so every call retries a real connection; the config then
    // comes from the settings manager.
    if (maybeRuntime is JupyterNotebookOfflineSettings) {
      runtimeStore.remove(originalFile)
      maybeRuntime = null
    }

    val session = (maybeRuntime as? WithSession)?.session
    if (session != null) return session

    // Reinitialize the runtime.

    val connectionSettings: JupyterServerConfig = maybeRuntime?.connectionSettings
                                                  ?: JupyterConnectionSettingsManager.getInstance()
                                                    .getConfigForVirtualFileOrDefault(file.file, project)

    val runtime: JupyterNotebookRuntimeSettings = try {
      // Used as an expression with no else branch, so these two cases cover every
      // JupyterServerConfig.
      when (connectionSettings) {
        is JupyterConfiguredServerConfig -> {
          createConfiguredServerSession(connectionSettings, file)
        }
        is JupyterManagedServerConfig -> {
          createManagedServerSession(connectionSettings, file)

        }
      }
    }
    catch (t: Throwable) {
      // The teardown is started but not awaited; a missing SDK turns into a null result, while
      // every other failure is rethrown.
      clearRuntime(file.file)
      when {
        t is JupyterNoSdkInstalledException -> {
          return null
        }
        else -> {
          throw t
        }
      }
    }
    val createdRuntime = runtimeStore.putIfAbsent(originalFile, runtime)
    // If the stored value is offline, null is returned without post-init or a sessionCreated
    // event.
    val createdSession = (createdRuntime as? JupyterNotebookRuntimeSettingsWithSession)?.session ?: return null
    JupyterAfterSessionInitHandler.postSessionInit(createdSession)
    project.messageBus.syncPublisher(JupyterRuntimeListener.TOPIC).sessionCreated(createdSession)
    return createdSession
  }

  private suspend fun createConfiguredServerSession(
    connectionSettings: JupyterConfiguredServerConfig,
    file: BackedNotebookVirtualFile,
  ): JupyterNotebookRuntimeSettings {
    // For a configured server, no process is started; connection parameters come straight from the
    // config.
    val connParams = connectionSettings.toConnectionParameters()
    val sessionLaunchResult = sessionFactory.createWithKernelSpec(file, connParams)
    sessionLaunchResult.session?.let {
      Disposer.register(this, it)
    }
    return sessionLaunchResult.asOfflineOrWithSession(connectionSettings) { config, session ->
      JupyterNotebookSessionSettings(config, session)
    }
  }


  private suspend fun createManagedServerSession(
    connectionSettings: JupyterManagedServerConfig,
    file: BackedNotebookVirtualFile,
  ): JupyterNotebookRuntimeSettings {
    // Notebooks without a kernel spec ask the runner for the kernel named "default".
    val kernelName = file.notebook.kernelSpec?.name ?: "default"
    val server: JupyterServerExecution? = ManagedJupyterServerRunner.startServer(
      project = project, file = file.file, kernelName = kernelName, settings = connectionSettings)
    // Without a server the result is offline settings, which need a kernel spec; the error here
    // reaches buildOrReuseSession, which clears and rethrows.
    if (server == null) {
      // No server, so fall back to offline settings.
      val kernelSpec = file.notebook.kernelSpec
        ?: error("Kernel spec is required for offline mode and is missing")
      return JupyterNotebookOfflineSettings(connectionSettings, kernelSpec)
    }
    // When the server stops or finishes, the runtime is cleared, so the next getOrCreateSession
    // starts a new one.
    server.addStateListener { state ->
      if (state is JupyterServerStopped || state is JupyterServerFinished) {
        clearRuntime(file.file)
      }
    }
    val connParams = try {
      server.connectionDeferred.await()
    }
    catch (e: ExecutionException) {
      // Unwraps the cause so callers see the real exception, for example
      // JupyterNoSdkInstalledException, which buildOrReuseSession maps to null.
      throw e.cause ?: e
    }

    val sessionLaunchResult = sessionFactory.createWithKernelSpec(file, connParams)
    sessionLaunchResult.session?.let {
      Disposer.register(this, it)
    }

    // The managed server is kept in the settings next to the session.
    return sessionLaunchResult.asOfflineOrWithSession(connectionSettings) { _, session ->
      ManagedJupyterServerNotebookSessionSettings(connectionSettings, server, session)
    }
  }

  private suspend fun <T> withFileLock(
    file: VirtualFile,
    block: suspend () -> T,
  ): T {
    // Mutexes are created on demand per file. kotlinx Mutex is not reentrant, so taking the same
    // file's lock again inside block would suspend forever.
    val mutex = fileLocks.computeIfAbsent(file) { Mutex() }
    mutex.lock()
    try {
      return block()
    }
    finally {
      // Unlocking in finally keeps a failing block from leaving the notebook locked.
      mutex.unlock()
    }
  }
}
