package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.PreviewContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.util.TextRange
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A utility builder for creating UI components that display code proposals and their previews.
 *
 * This builder constructs a panel containing two main sections:
 * 1. A text viewer component showing the proposed code
 * 2. A preview component showing how the code would appear in context
 *
 * @property disposable Used for managing the lifecycle of UI components
 */
internal class ProposalComponentBuilder(private val disposable: Disposable) {
  /**
   * Vertical box so that each setText call stacks another viewer below the previous ones instead
   * of replacing it.
   */
  private val textComponent: JPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  private var previewComponent: JComponent? = null

  private var description: String? = null

  /**
   * Adds the proposed code text to the UI.
   *
   * @param text The code to be displayed
   * @param customHighlighting Optional syntax highlighting to be applied
   * @return The builder instance for method chaining
   */
  suspend fun setText(text: String, customHighlighting: List<Pair<TextRange, TextAttributes>> = emptyList()): ProposalComponentBuilder {
    val component = createCodeViewerComponent(
      code = text,
      suggestionHighlightingRange = null,
      fileType = PlainTextFileType.INSTANCE,
      lineNumbersOffset = 0,
      disposable = disposable,
      customHighlighting = customHighlighting
    ).apply {
      minimumSize = Dimension(300, 50)
    }
    // Swing components must be mutated on the EDT; creating the viewer above runs in the caller's
    // context.
    withContext(Dispatchers.EDT) {
      textComponent.add(component)
    }
    return this@ProposalComponentBuilder
  }

  /**
   * Adds a preview of how the proposed code would appear in its actual context.
   *
   * The preview combines the prefix and suffix from the proposal context with the actual
   * proposed code, allowing users to see the change in its surrounding context.
   *
   * @param proposal The proposed code change
   * @param previewContext Context information including surrounding code
   * @param disposable Used for managing the lifecycle of UI components
   * @return The builder instance for method chaining
   */
  suspend fun setPreview(proposal: String, previewContext: PreviewContext?, disposable: Disposable): ProposalComponentBuilder {
    // With no context, no preview is built and build() renders only the left section.
    if (previewContext == null) return this

    // Keeps at most the last 5 prefix lines: a 12-line prefix gives startLineOffset 7, a 3-line
    // prefix gives 0. The offset is passed on so line numbers in the preview match the prefix.
    val startLineOffset = (previewContext.prefix.lines().size - 5).coerceAtLeast(0)
    val prefix = previewContext.prefix.lines().drop(startLineOffset).joinToString("\n")
    // No separator is added between prefix and proposal, so the proposal continues the prefix's
    // last line. Taking 5 lines more than the proposal's own line count shows up to 5 suffix lines
    // after it.
    val code = prefix + (proposal + previewContext.suffix).lines().take(5 + proposal.lines().size).joinToString("\n")
    // The highlight covers only the proposal, starting right after the trimmed prefix; it must be
    // measured on the trimmed prefix, not the full one, or it would drift.
    val range = TextRange(0, proposal.length).shiftRight(prefix.length)

    val component = createCodeViewerComponent(
      code = code,
      suggestionHighlightingRange = range,
      fileType = previewContext.language.associatedFileType ?: PlainTextFileType.INSTANCE,
      lineNumbersOffset = startLineOffset,
      disposable = disposable
    ).apply {
      minimumSize = Dimension(500, 50)
    }
    previewComponent = component

    return this@ProposalComponentBuilder
  }

  /**
   * Any descriptions that gives additional details about the proposed code change.
   */
  fun setDescription(description: String): ProposalComponentBuilder {
    this.description = description
    return this
  }

  /**
   * Constructs the final UI panel containing all the configured components.
   *
   * The panel layout consists of:
   * - A left section with the code description and text viewer
   * - An optional right section with the preview, if available
   *
   * @return The constructed JPanel ready for display
   */
  suspend fun build(): JPanel {
    // The UI DSL panel is assembled on the EDT because it attaches the Swing components collected
    // earlier.
    val panel = withContext(Dispatchers.EDT) {
      panel {
        row {
          panel {
            row { text(MLCompletionMessageBundle.message("ml.completion.diagnostics.completion.title")) }
            row { cell(textComponent) }
            // The row stays in the layout even when no description was set; it is just left empty.
            row { description?.let { text(it) } }
          }.align(AlignY.TOP)
          if (previewComponent != null) {
            panel {
              row { text(MLCompletionMessageBundle.message("ml.completion.diagnostics.preview.title")) }
              row { cell(previewComponent!!) }
            }.align(AlignY.TOP)
          }
        }
      }
    }
    return panel
  }
}
