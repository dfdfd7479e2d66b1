/*
 * Builds one step's side tab as a vertical, scrolling list of text lines: the proposals that
 * changed, one line per transformer and the step's total time. Every add method ends in addLine,
 * which appends a line on the EDT and then sets isEnabled, so the tab turns on only once it has
 * content. Lines are only appended, never removed.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.DiagnosableProposalTransformer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.time.Duration

/**
 * A tab of a transformation step: the proposals that the transformers changed (before and after) and what each
 * transformer did.
 */
internal class MLCompletionMappersPanel(override val title: String, private val disposable: Disposable) : SideTabs.TabComponent {
  /**
   * Stays false until the first line is added; nothing in this class sets it back.
   */
  override val isEnabled: AtomicBooleanProperty = AtomicBooleanProperty(false)

  private val itemsPanel: JPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = PANEL_PADDING
  }

  override val component: JComponent = JBScrollPane(itemsPanel)

  suspend fun afterTransformations(before: List<MLCompletionProposal>, after: List<MLCompletionProposal>) {
    // Proposals are paired by position, and the extra tail of the longer list is ignored: before
    // [a, b, c] and after [a, B] gives only "b → B".
    val changed = before.zip(after).filter { (from, to) -> from.suggestion != to.suggestion }
    if (changed.isEmpty()) addLine("No proposal was changed", MLCompletionProposalsList.detailsTextAttributes)
    changed.forEach { (from, to) -> addLine("${from.suggestion}  →  ${to.suggestion}") }
  }

  suspend fun addMapper(diagnostics: DiagnosableProposalTransformer.MapperDiagnostics) {
    // "Changed" counts the transformer's mappings against its invocations, and the time has three
    // decimals, e.g. 1.5 gives "1.500ms".
    addLine("${diagnostics.name}: changed ${diagnostics.mappings.size} of ${diagnostics.invocations} in ${"%.3f".format(diagnostics.totalTimeMs)}ms",
            MLCompletionProposalsList.detailsTextAttributes)
  }

  /**
   * Truncated to whole milliseconds, so 1.9ms shows as "1ms".
   */
  suspend fun addWholeStepTime(duration: Duration) = addLine("Step took ${duration.inWholeMilliseconds}ms", MLCompletionProposalsList.detailsTextAttributes)

  /**
   * The component is added on the EDT, and the tab is enabled after that, back in the caller's
   * context.
   */
  private suspend fun addLine(text: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) {
    withContext(Dispatchers.EDT) {
      itemsPanel.add(SimpleColoredComponent().apply { append(text, attributes) })
      itemsPanel.revalidate()
    }
    isEnabled.set(true)
  }
}
