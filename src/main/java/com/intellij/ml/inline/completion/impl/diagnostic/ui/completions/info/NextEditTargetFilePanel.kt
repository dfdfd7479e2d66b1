/*
 * Tab panel that shows a next-edit target file as a diff between its before and after text, using
 * the platform diff viewer. The diff contents and request are built on the caller's context, and
 * only the Swing work runs on the EDT. The tab is disabled until the first target file arrives.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditTargetFile
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.NlsSafe
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NextEditTargetFilePanel(
  @param:NlsSafe override val title: String,
  private val disposable: Disposable
) : SideTabs.TabComponent {
  /**
   * Flips to true on the first addTargetFile call and is never reset here.
   */
  override val isEnabled: AtomicProperty<Boolean> = AtomicProperty(false)

  override val component: JPanel = JPanel()

  suspend fun addTargetFile(message: NextEditTargetFile) {
    isEnabled.set(true)
    val contentFactory = DiffContentFactory.getInstance()
    val left = contentFactory.create(message.before)
    val right = contentFactory.create(message.after)
    // The request's own title is left null; only the two side titles come from the message bundle.
    val request = SimpleDiffRequest(
      null,
      left,
      right,
      MLCompletionMessageBundle.message("ml.completion.diagnostics.next.edit.target.before"),
      MLCompletionMessageBundle.message("ml.completion.diagnostics.next.edit.target.after")
    )
    // The panel is cleared, the diff panel created, the request set and the panel added on the EDT.
    withContext(Dispatchers.EDT) {
      component.removeAll()
      // Each call creates a fresh request panel whose lifetime is bound to the tab's disposable,
      // and removeAll above keeps only the newest one in the component.
      val requestPanel = DiffManager.getInstance().createRequestPanel(null, disposable, null)
      requestPanel.setRequest(request)
      component.add(requestPanel.component)
    }
  }
}
