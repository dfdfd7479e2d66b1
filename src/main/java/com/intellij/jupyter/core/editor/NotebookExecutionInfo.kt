/*
 * Keeps two records per editor in its user data: a count of the cells run and a flag for a remote
 * session being restored. Each object is created by its install method and read back by key, so
 * lookups return null until install has run on that editor, and installing again replaces the
 * earlier object along with its state.
 */
package com.intellij.jupyter.core.editor

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicInteger

/** What a notebook editor has run since its kernel session started. */
class NotebookExecutionInfo {
  /**
   * Atomic, so increments from several threads are not lost.
   */
  private val executed = AtomicInteger()

  val executedCount: Int get() = executed.get()

  fun cellExecuted() {
    executed.incrementAndGet()
  }

  fun reset() = executed.set(0)

  companion object {
    internal val KEY: Key<NotebookExecutionInfo> = Key.create("jupyter.notebook.execution.info")

    fun install(editor: Editor) = editor.putUserData(KEY, NotebookExecutionInfo())
  }
}

fun Editor.getExecutionInfo(): NotebookExecutionInfo? = getUserData(NotebookExecutionInfo.KEY)

/** Watches the restore of a notebook's session on a remote server after the editor opened. */
class JupyterRestoreRemoteSessionWatch {
  @Volatile
  var isRestoring: Boolean = false

  fun reset() {
    isRestoring = false
  }

  companion object {
    private val KEY: Key<JupyterRestoreRemoteSessionWatch> = Key.create("jupyter.restore.remote.session.watch")

    fun install(editor: Editor) = editor.putUserData(KEY, JupyterRestoreRemoteSessionWatch())

    fun getRemoteSessionWatch(editor: Editor): JupyterRestoreRemoteSessionWatch? = editor.getUserData(KEY)

    /**
     * False when the event has no editor, the editor has no watch installed, or no restore is
     * running.
     */
    fun getSessionRestoring(e: AnActionEvent): Boolean = e.getData(CommonDataKeys.EDITOR)?.let { getRemoteSessionWatch(it) }?.isRestoring == true
  }
}
