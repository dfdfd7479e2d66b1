/*
 * Lets a developer enter a mock inline-completion response and choose a streaming mode for it,
 * then hand both to the diagnostics mock service. The suggestion text is bound two-way to the text
 * area and is read only when Add is clicked. The mockApplied property is the single piece of
 * shared UI state: Add sets it, either reset sets it back, and it enables the reset buttons and
 * shows the large "MOCKED" banner. That state records clicks in this window only and is never read
 * back from the service.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.mock

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCacheController
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService.StreamingMode
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JScrollPane
import kotlin.time.Duration.Companion.milliseconds

internal class MockWindow : Disposable {

  /**
   * Starts false whatever the service currently holds, so a mock added elsewhere does not enable
   * the reset buttons here.
   */
  private val mockApplied: AtomicBooleanProperty = AtomicBooleanProperty(false)

  private val suggestion: AtomicProperty<@NlsSafe String> = AtomicProperty("")

  /**
   * These are the combo box choices in display order, and index 2 (line-by-line at 100 ms) is the
   * default.
   */
  private val availableStreamingModes = listOf(
    StreamingMode.Disabled,
    StreamingMode.CharByChar(10.milliseconds),
    StreamingMode.LineByLine(100.milliseconds)
  )

  private val mainPane: JComponent
  val component: JComponent

  init {
    val panel = panel {
      row {
        textArea()
          .rows(5)
          .bindText(suggestion)
          .applyToComponent {
            font = EditorColorsManager.getInstance().globalScheme.getFont(EditorFontType.PLAIN)
            emptyText.text = MLCompletionMessageBundle.message("ml.completion.diagnostics.mock.response.title")
          }
          .resizableColumn()
          .align(AlignX.FILL)
      }

      // This is lateinit because the Add button's lambda in a later row reads it. It is assigned
      // while the panel is built, before any click can occur.
      lateinit var streamingModeCombobox: Cell<ComboBox<StreamingMode>>
      row(MLCompletionMessageBundle.message("ml.completion.diagnostics.mock.streaming.mode.title")) {
        streamingModeCombobox = comboBox(availableStreamingModes, textListCellRenderer { it?.displayedName })
          .applyToComponent {
            // The selection is chosen by position, so reordering availableStreamingModes changes
            // the default.
            selectedItem = availableStreamingModes[2]
          }
      }

      row {
        button(MLCompletionMessageBundle.message("ml.completion.diagnostics.mock.button.add")) {
          // A missing or unexpected selection becomes null and falls back to Disabled.
          val streamingMode = streamingModeCombobox.component.selectedItem as? StreamingMode
          MLCompletionDiagnosticsMockService.getInstance().addMockResponse(suggestion.get(), streamingMode ?: StreamingMode.Disabled)
          mockApplied.set(true)
        }

        button(MLCompletionMessageBundle.message("ml.completion.diagnostics.mock.button.reset.mock")) {
          MLCompletionDiagnosticsMockService.getInstance().clearMock()
          mockApplied.set(false)
        }.enabledIf(mockApplied)

        button(MLCompletionMessageBundle.message("ml.completion.diagnostics.mock.button.reset.mock.and.plugin.caches")) {
          MLCompletionDiagnosticsMockService.getInstance().clearMock()
          mockApplied.set(false)
          // Beyond clearing the mock, this also invalidates every plugin cache through the cache
          // controller.
          MLInlineCompletionCacheController.invalidateAllCaches()
        }.enabledIf(mockApplied)
      }

      row {
        // The banner is visible only while mockApplied is true.
        cell(createMockedSign()).visibleIf(mockApplied)
      }
    }
    panel.border = PANEL_PADDING
    mainPane = scrollable(panel)

    this@MockWindow.component = mainPane
  }

  override fun dispose() = Unit

  private fun createMockedSign(): SimpleColoredComponent {
    val sign = SimpleColoredComponent()
    val scheme = EditorColorsManager.getInstance().globalScheme
    sign.apply {
      // Derives a 100-point version of the scheme's bold console font, so the banner is very
      // large.
      font = scheme.getFont(EditorFontType.CONSOLE_BOLD).deriveFont(100.0f)
      val text = "MOCKED"
      // Each letter's colour is derived from the previous one, darker for the light variant and
      // brighter for the dark variant. Under a light theme, for example, Color.darker's 0.7 factor
      // turns (204,102,255) into (142,71,178) for the second letter.
      var prev = JBColor(Color(204, 102, 255), Color(204, 102, 255))
      for (c in text) {
        append(c.toString(), SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, prev))
        prev = JBColor(prev.darker(), prev.brighter())
      }
    }

    return sign
  }

  private fun scrollable(panel: DialogPanel): JComponent {
    return JBScrollPane(panel).apply {
      verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
      // With horizontal scrolling turned off, the panel is sized to the viewport width, and only
      // vertical overflow scrolls.
      horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
    }
  }
}
