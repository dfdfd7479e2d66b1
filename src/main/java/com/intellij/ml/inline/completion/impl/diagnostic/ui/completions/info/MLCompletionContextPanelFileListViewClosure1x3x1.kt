/*
 * Runs as a coroutine body that shows the text of the file selected in the list in a code viewer.
 * An EDT step on the owner comes first, then the viewer is built, and then a second EDT step
 * receives the viewer together with the shared disposable reference.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.createCodeViewerComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Dimension
import java.util.concurrent.atomic.AtomicReference

// Builds a code viewer for the selected file and hands it to the panel on the EDT.
internal class MLCompletionContextPanelFileListViewClosure1x3x1(
  private val listView: JBList<MLCompletionContextPanel.FileListItem>,
  private val owner: MLCompletionContextPanel,
  private val contextDisposable: AtomicReference<Disposable?>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    withContext(Dispatchers.EDT, MLCompletionContextPanelFileListViewClosure1x3x1x1(owner))
    // With nothing selected, no viewer or disposable is created.
    if (listView.selectedValue == null) return
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(listView.selectedValue.path)
    // The disposable is parented to the owner's disposable, so the viewer is released no later
    // than the owner.
    val newDisposable = Disposer.newDisposable(owner.disposable)
    val editorComponent = createCodeViewerComponent(listView.selectedValue.text, null, fileType, 0, newDisposable)
    editorComponent.minimumSize = Dimension(500, 50)
    withContext(Dispatchers.EDT, MLCompletionContextPanelFileListViewClosure1x3x1x2(contextDisposable, newDisposable, owner, editorComponent))
  }
}
