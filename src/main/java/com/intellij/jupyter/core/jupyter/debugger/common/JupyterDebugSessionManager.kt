package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The notebook a debug session runs in: sessions are told apart by the notebook's path. */
data class JupyterSessionPath(val path: String) {
  /**
   * Keyed by the origin file's path, so two notebook files over the same origin give equal session
   * paths.
   */
  constructor(file: BackedNotebookVirtualFile) : this(file.originFile.path)
}

/** The notebooks whose kernel runs under the debugger, and the thread that runs their debugged cells in order. */
@Service(Service.Level.PROJECT)
class JupyterDebugSessionManager : Disposable {
  /**
   * A concurrent key set, so checks need no lock; starting a path twice keeps one entry, and one
   * finish removes it.
   */
  private val sessionsUnderDebug = ConcurrentHashMap.newKeySet<JupyterSessionPath>()

  /**
   * One thread, so debugged cells run one at a time in submission order; a daemon thread does not
   * keep the JVM alive.
   */
  val executorService: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Jupyter debugger").apply { isDaemon = true } }

  fun debugInSessionStarted(sessionPath: JupyterSessionPath) {
    sessionsUnderDebug += sessionPath
  }

  fun debugInSessionFinished(sessionPath: JupyterSessionPath) {
    sessionsUnderDebug -= sessionPath
  }

  fun isSessionUnderDebug(sessionPath: JupyterSessionPath): Boolean = sessionPath in sessionsUnderDebug

  override fun dispose() {
    // Interrupts the running cell and drops queued ones when the service is disposed.
    executorService.shutdownNow()
  }

  companion object {
    fun getInstance(project: Project): JupyterDebugSessionManager = project.getService(JupyterDebugSessionManager::class.java)
  }
}
