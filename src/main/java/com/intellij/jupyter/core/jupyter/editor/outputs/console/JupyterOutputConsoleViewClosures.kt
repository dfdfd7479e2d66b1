package com.intellij.jupyter.core.jupyter.editor.outputs.console

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.event.FoldingListener
import com.intellij.openapi.editor.impl.EditorImpl
import kotlinx.coroutines.CoroutineScope

/** Adds the loaded filters to the console, on the EDT. */
internal class JupyterOutputConsoleViewInstallFiltersJobClosure1x1(
  private val console: JupyterOutputConsoleView<*>,
  private val filters: List<Filter>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Filters are added in list order.
    filters.forEach { console.addMessageFilter(it) }
  }
}

/** When folding in the console editor changes, its height changes: the console is laid out again. */
internal class JupyterOutputConsoleViewSetupTextConsoleClosure(
  private val consoleEditor: EditorImpl,
  private val console: JupyterOutputConsoleView<*>,
) : FoldingListener {
  override fun onFoldProcessingEnd() {
    // A disposed console editor gets no new layout.
    if (consoleEditor.isDisposed) return
    console.revalidate()
    // The parent as well, since the console's new height changes the parent's layout.
    console.parentComponent.revalidate()
  }
}
