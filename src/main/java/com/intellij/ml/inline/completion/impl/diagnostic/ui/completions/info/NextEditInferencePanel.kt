/*
 * Tab panel that shows the generated text of a next-edit model response in a code viewer. The tab
 * stays disabled until the first response arrives.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.NextEditModelResponse
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.createCodeViewerComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.NlsSafe
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NextEditInferencePanel(
  @param:NlsSafe override val title: String,
  private val disposable: Disposable
) : SideTabs.TabComponent {
  /**
   * Starts false and is set true on the first addModelResponse call; nothing here sets it back.
   */
  override val isEnabled: AtomicProperty<Boolean> = AtomicProperty(false)

  override val component: JPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  suspend fun addModelResponse(responded: NextEditModelResponse) {
    isEnabled.set(true)
    // The viewer is built on the caller's coroutine context before the EDT switch and is tied to
    // this tab's disposable.
    val editorComponent = createCodeViewerComponent(responded.generation, null, PlainTextFileType.INSTANCE, 0, disposable).apply {
      minimumSize = Dimension(500, 300)
    }
    withContext(Dispatchers.EDT) {
      // Clearing first means each call replaces the previous response instead of stacking another
      // viewer in the vertical box.
      component.removeAll()
      component.add(editorComponent)
    }
  }
}
