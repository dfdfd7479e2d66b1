/*
 * Provides a side tab that stacks next-edit prompts vertically as code viewers, with a button that
 * copies the latest context payload to the clipboard. The tab stays disabled until the first
 * prompt arrives. addContext only replaces the stored string, while each addPrompt call appends
 * one more viewer.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.createCodeViewerComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.dsl.builder.panel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Dimension
import java.awt.datatransfer.StringSelection
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

class NextEditContextPanel(@NlsSafe override val title: String, private val disposable: Disposable) : SideTabs.TabComponent {
  private val prompt = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  private val context = AtomicProperty("{}")

  override val component: JComponent = panel {
    row {
      button("Copy context") {
        // The context is read at click time, so the latest payload is copied.
        val contextJson = context.get()
        CopyPasteManager.getInstance().setContents(StringSelection(contextJson))
      }
    }
    row {
      cell(prompt)
    }
  }

  override val isEnabled = AtomicProperty(false)

  suspend fun addPrompt(promptText: String) {
    isEnabled.set(true)

    val fileType = FileTypeManager.getInstance().getFileTypeByFileName("prompt.md")
    // The viewer is tied to the panel's disposable, so every prompt viewer lives until the panel
    // itself is disposed.
    val editorComponent = createCodeViewerComponent(promptText, null, fileType, 0, disposable)
    editorComponent.minimumSize = Dimension(500, 50)

    // Only the Swing insertion runs on the EDT; the viewer is built in the caller's context.
    withContext(Dispatchers.EDT) {
      prompt.add(panel {
        row {
          cell(editorComponent)
        }
      })
    }
  }

  fun addContext(payload: String) {
    context.set(payload)
  }
}
