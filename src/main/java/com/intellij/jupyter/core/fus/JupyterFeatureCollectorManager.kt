/*
 * An application-wide service that notes when each notebook file's load began and passes the kinds
 * of shown outputs on to the features collector.
 */
package com.intellij.jupyter.core.fus

import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** Collects the statistics of opened notebooks: when their load started and the kinds of outputs shown. */
@Service(Service.Level.APP)
class JupyterFeatureCollectorManager {
  /**
   * Keyed by file, so loading the same file again overwrites its earlier start time; the values
   * are wall-clock milliseconds.
   */
  private val loadStarts = ConcurrentHashMap<VirtualFile, Long>()

  fun startLoadNotebook(file: VirtualFile) {
    loadStarts[file] = System.currentTimeMillis()
  }

  fun collectOutputTypes(editor: Editor, types: Collection<Any>) {
    // Only elements that are NotebookOutputKeyType are registered; any other objects in the
    // collection are skipped.
    types.filterIsInstance<NotebookOutputKeyType>().forEach { JupyterFeaturesCollector.registryOutputType(it) }
  }

  companion object {
    fun getInstance(): JupyterFeatureCollectorManager = service()
  }
}
