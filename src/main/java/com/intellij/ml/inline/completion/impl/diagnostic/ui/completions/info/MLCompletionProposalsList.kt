/*
 * Builds a diagnostic tab that lists what one pipeline step received or produced, as rows in a
 * vertical panel inside a scroll pane. Every add method turns its input into text rows or proposal
 * components and appends them through addComponent, which changes the panel on the EDT and then
 * sets the enabled flag. addGroups instead runs its own block on the EDT and enables the tab
 * afterwards. An input that yields no rows leaves the flag as it was.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.PreviewContext
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelBypassed
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelInferred
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.ProposalComponentBuilder
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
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
 * A tab of one pipeline step of a request: what the step received or produced, one line (or code viewer) per item, and
 * the time the step took. It is enabled once it got something.
 */
internal class MLCompletionProposalsList(override val title: String, private val disposable: Disposable) : SideTabs.TabComponent {
  /**
   * Starts false and only ever becomes true, so the tab of a step that added no rows stays
   * disabled. addGroups is the exception: it enables the tab even for an empty map.
   */
  override val isEnabled: AtomicBooleanProperty = AtomicBooleanProperty(false)

  /**
   * Rows stack top to bottom in the order the add calls arrive, and the scroll pane below wraps
   * this panel.
   */
  val itemsPanel: JPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = PANEL_PADDING
  }

  override val component: JComponent = JBScrollPane(itemsPanel)

  /**
   * inWholeMilliseconds truncates, so a step of 1.9 ms is shown as "1ms".
   */
  suspend fun addWholeStepTime(duration: Duration) = addLine("Step took ${duration.inWholeMilliseconds}ms", detailsTextAttributes)

  /**
   * Only the inferred and bypassed payloads add a row. Any other payload adds nothing and does not
   * enable the tab.
   */
  suspend fun addTriggerModelResponse(message: SessionMessagePayload) = when (message) {
    is TriggerModelInferred -> addLine("Trigger model: ${message.response} (skip = ${message.response.skip})")
    is TriggerModelBypassed -> addLine("Trigger model bypassed: ${message.reason}")
    else -> Unit
  }

  /** The model's proposals, each with a preview in the file. */
  suspend fun add(proposals: List<RawMLCompletionProposal>, previewContext: PreviewContext) {
    // An empty list adds nothing. Each proposal gets a new builder, and both the component and its
    // preview are tied to the tab's disposable.
    for (proposal in proposals) {
      val component = ProposalComponentBuilder(disposable).setText(proposal.suggestion)
        .setPreview(proposal.suggestion, previewContext, disposable)
        .setDescription("score: ${proposal.score}")
        .build()
      addComponent(component)
    }
  }

  /** The proposals that the pipeline gives as its result. */
  suspend fun add(proposals: List<AnalyzedMLCompletionProposal>) {
    for (proposal in proposals) {
      // The row shows the suggestion with its suffix's presentation appended, with no preview and
      // no score.
      addComponent(ProposalComponentBuilder(disposable).setText(proposal.suggestion + proposal.suffix.presentation).build())
    }
  }

  suspend fun addGroups(groups: Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>) {
    // The groups are turned into rows inside this EDT block. enable runs unconditionally once the
    // block returns.
    withContext(Dispatchers.EDT, MLCompletionProposalsListAddGroupsClosure2(groups, this))
    enable()
  }

  /** Each proposal with the filters that rejected it. */
  suspend fun addFiltered(items: Map<out MLCompletionProposal, List<ProposalFilter>>) {
    // An empty filter list means the proposal passed and gets a plain row. Otherwise the row uses
    // the rejected color and lists the filters' debug descriptions, joined by ", ".
    for ((proposal, filters) in items) {
      if (filters.isEmpty()) addLine(proposal.suggestion)
      else addLine("${proposal.suggestion}  ✗ ${filters.joinToString { it.debugDescription }}", rejectedTextAttributes)
    }
  }

  suspend fun addAnalyzed(proposals: List<AnalyzedMLCompletionProposal>) {
    for (proposal in proposals) {
      // Each proposal takes two rows: the text itself, then an indented gray row with correctness,
      // suffix and analysis time.
      addLine(proposal.suggestion + proposal.suffix.presentation)
      addLine("    correctness: ${proposal.correctnessState}, suffix: '${proposal.suffix.presentation}', ${proposal.analysisTimeMs}ms", detailsTextAttributes)
    }
  }

  suspend fun addFilterModelResponse(message: FilterModelMessage) {
    // One response takes two rows: the proposal's text, then a gray row with state, decision,
    // score and pass count.
    addLine(message.proposal.suggestion)
    addLine("    ${message.state}: ${message.response.decision} (score ${message.response.score}), passes: ${message.pass}", detailsTextAttributes)
  }

  suspend fun addMultiLineResult(result: MultiLineApplicabilityResult) = addLine("Multi-line: $result", detailsTextAttributes)

  /**
   * Rows use regular attributes unless the caller passes gray or rejected ones.
   */
  private suspend fun addLine(text: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) =
    addComponent(SimpleColoredComponent().apply { append(text, attributes) })

  /**
   * Swing components are changed on the EDT, and revalidate makes the layout include the new row.
   * The flag is set after the EDT block returns.
   */
  private suspend fun addComponent(component: JComponent) {
    withContext(Dispatchers.EDT) {
      itemsPanel.add(component)
      itemsPanel.revalidate()
    }
    enable()
  }

  private fun enable() = isEnabled.set(true)

  companion object {
    // Used for the secondary rows: step time, analysis details, filter-model details and the
    // multi-line result.
    val detailsTextAttributes: SimpleTextAttributes = SimpleTextAttributes.GRAYED_ATTRIBUTES
    // A fixed plain-style color marks the rows of rejected proposals.
    private val rejectedTextAttributes = SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, java.awt.Color(0xC7, 0x54, 0x50))
  }
}
