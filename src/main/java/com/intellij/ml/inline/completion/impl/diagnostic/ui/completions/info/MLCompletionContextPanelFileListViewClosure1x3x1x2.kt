package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import java.awt.BorderLayout
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent

/**
 * Shows the code viewer of the selected file in the context panel; the viewer of the previous selection is released.
 */
internal class MLCompletionContextPanelFileListViewClosure1x3x1x2(
  private val contextDisposable: AtomicReference<Disposable?>,
  private val newDisposable: Disposable,
  private val owner: MLCompletionContextPanel,
  private val editorComponent: JComponent,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // getAndSet hands each previous disposable to exactly one caller, so it is disposed once; on
    // the first selection there is nothing to dispose.
    contextDisposable.getAndSet(newDisposable)?.let { Disposer.dispose(it) }
    owner.contextDisplay.removeAll()
    // The pane is emptied first, so it holds only one viewer.
    owner.contextDisplay.add(editorComponent, BorderLayout.CENTER)
    owner.contextDisplay.revalidate()
    owner.contextDisplay.repaint()
  }
}
