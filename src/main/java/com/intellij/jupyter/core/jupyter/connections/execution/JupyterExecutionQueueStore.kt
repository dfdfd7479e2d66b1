package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/** The execution queue of each notebook of a project, created on first use. */
@Service(Service.Level.PROJECT)
class JupyterExecutionQueueStore(private val project: Project, private val scope: CoroutineScope) : Disposable {
  /**
   * One queue per notebook file, keyed by the file's equality.
   */
  private val queues = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterFileExecutionQueue>()

  /**
   * computeIfAbsent makes one queue per file even with concurrent callers. Each queue is
   * registered to be disposed with this service.
   */
  fun get(file: BackedNotebookVirtualFile): JupyterFileExecutionQueue = queues.computeIfAbsent(file) {
    JupyterFileExecutionQueue(project, scope, file).also { Disposer.register(this, it) }
  }

  override fun dispose() {
    // Only drops the map; the queues are disposed through their Disposer registration.
    queues.clear()
  }

  companion object {
    fun getQueue(project: Project, file: BackedNotebookVirtualFile): JupyterFileExecutionQueue =
      project.getService(JupyterExecutionQueueStore::class.java).get(file)
  }
}

/** Stops what runs in a notebook: queued cells are dropped and the kernel is interrupted. */
@Service(Service.Level.PROJECT)
class JupyterExecutionInterruptService(private val project: Project, private val scope: CoroutineScope) {
  /**
   * Queued tasks are cancelled before the interrupt, so nothing queued is left to start once the
   * running code stops.
   */
  fun interruptExecution(file: BackedNotebookVirtualFile) = scope.launch {
    JupyterExecutionQueueStore.getQueue(project, file).cancelExecutions()
    // With no session there is nothing to interrupt.
    JupyterRuntimeService.getInstance(project).getNotebookSession(file)?.kernelClient?.interrupt()
  }

  /** Interrupts what the notebook's kernel runs now; the queued cells stay. */
  fun interruptJupyterKernel(file: BackedNotebookVirtualFile) = scope.launch {
    JupyterRuntimeService.getInstance(project).getNotebookSession(file)?.kernelClient?.interrupt()
  }

  companion object {
    fun getInstance(project: Project): JupyterExecutionInterruptService = project.getService(JupyterExecutionInterruptService::class.java)
  }
}

/** Keeps the notebook model of a file loaded while its cells run or wait to run. */
class JupyterExecutionNotebookModelKeeper(isExecutingOrPending: AtomicBooleanProperty, file: BackedNotebookVirtualFile) : Disposable {
  private var holder: Disposable? = null

  init {
    // Loads the model on the first switch to executing and releases it on the switch back. A
    // repeated true keeps the single holder.
    isExecutingOrPending.afterChange { executing ->
      synchronized(this) {
        if (executing && holder == null) {
          // The model stays loaded while this holder is undisposed.
          holder = Disposer.newDisposable().also { BackedNotebookVirtualFile.getOrLoadForDisposable(file.file, it) }
        }
        else if (!executing) {
          holder?.let { Disposer.dispose(it) }
          holder = null
        }
      }
    }
  }

  override fun dispose() {
    synchronized(this) { holder?.let { Disposer.dispose(it) } }
  }
}
