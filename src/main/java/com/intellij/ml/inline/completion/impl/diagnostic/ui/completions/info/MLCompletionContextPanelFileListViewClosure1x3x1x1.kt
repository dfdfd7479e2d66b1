package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import kotlinx.coroutines.CoroutineScope

/**
 * Clears the detail pane of the context panel before the newly selected file is shown.
 */
internal class MLCompletionContextPanelFileListViewClosure1x3x1x1(private val owner: MLCompletionContextPanel) : suspend (CoroutineScope) -> Unit {
  /**
   * Empties the pane; the old viewer's disposable is released later by the closure that shows the
   * next file.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    owner.contextDisplay.removeAll()
    owner.contextDisplay.revalidate()
    owner.contextDisplay.repaint()
  }
}
