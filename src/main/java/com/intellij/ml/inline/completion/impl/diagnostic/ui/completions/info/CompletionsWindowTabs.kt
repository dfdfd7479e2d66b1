/*
 * Shows the diagnostics of one inline completion session as a column of side tabs, with one tab
 * per pipeline stage, from the local trigger model through to the final result. Each incoming
 * session message is routed by its concrete type to the panel of the stage it describes, which
 * records proposals, per-step timings or model responses. After every message the view switches to
 * the last enabled tab, so it follows the furthest stage reached. The object registers itself with
 * the given parent disposable, and every stage panel is created with this object as its owner.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.Analyzed
import com.intellij.ml.inline.completion.impl.diagnostic.AnalyzedFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.CaretCustomLanguage
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredRaw
import com.intellij.ml.inline.completion.impl.diagnostic.Grouped
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.IsComment
import com.intellij.ml.inline.completion.impl.diagnostic.JsonSchemaLength
import com.intellij.ml.inline.completion.impl.diagnostic.MapperAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MapperRaw
import com.intellij.ml.inline.completion.impl.diagnostic.MappingsAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MappingsRaw
import com.intellij.ml.inline.completion.impl.diagnostic.ModelInferred
import com.intellij.ml.inline.completion.impl.diagnostic.MultilineApplicability
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.ProposalForFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.RawFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.SilentCompletion
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelBypassed
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelInferred
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import javax.swing.JComponent
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CompletionsWindowTabs(parentDisposable: Disposable) : WindowTab {
  init {
    // This init block runs before the property initializers below, because Kotlin runs them in
    // declaration order, so registration with the parent happens before any panel is built.
    Disposer.register(parentDisposable, this)
  }

  private val tabsPanel = SideTabs()
  override val component: JComponent = tabsPanel.component

  /**
   * Several stages share the same proposals-list panel type and differ only in their title and in
   * which of its methods the routing below calls.
   */
  private val triggerModelProcessing = MLCompletionProposalsList("Local trigger model", this)
  private val composedContext = MLCompletionContextPanel("Model context", this)
  private val modelInference = MLCompletionProposalsList("Model inference", this)
  private val rawMappingStep = MLCompletionMappersPanel("Transform raw proposals", this)
  private val grouping = MLCompletionProposalsList("Group similar proposal", this)
  private val filteredRaw = MLCompletionProposalsList("Simple filters", this)
  private val analyzed = MLCompletionProposalsList("Advanced analysis", this)
  private val analyzedMappingStep = MLCompletionMappersPanel("Transform analyzed proposals", this)
  private val filteredAnalyzed = MLCompletionProposalsList("Advanced filters", this)
  private val filterModelProcessing = MLCompletionProposalsList("Local filter model", this)
  private val resultProposals = MLCompletionProposalsList("Result", this)

  /**
   * Insertion order sets the tab order and follows the pipeline's stage order. selectLastEnabled
   * relies on this order to pick the latest stage.
   */
  init {
    tabsPanel.insert(triggerModelProcessing)
    tabsPanel.insert(composedContext)
    tabsPanel.insert(modelInference)
    tabsPanel.insert(rawMappingStep)
    tabsPanel.insert(grouping)
    tabsPanel.insert(filteredRaw)
    tabsPanel.insert(analyzed)
    tabsPanel.insert(analyzedMappingStep)
    tabsPanel.insert(filteredAnalyzed)
    tabsPanel.insert(filterModelProcessing)
    tabsPanel.insert(resultProposals)
  }

  /**
   * Must be called off the UI thread. Each message updates at most one stage panel.
   */
  @RequiresBackgroundThread
  suspend fun addMessage(message: SessionMessagePayload) {
    // Branches with empty bodies accept the message but leave every tab unchanged.
    when (message) {
      is CompletionInvoked -> {}
      is ClientSelected -> {}
      is ContextMessage -> composedContext.addContext(message)
      is ModelInferred -> modelInference.addWholeStepTime(message.duration)
      is TriggerModelInferred -> {
        // A real trigger model run records both its duration and its response.
        triggerModelProcessing.addWholeStepTime(message.duration)
        triggerModelProcessing.addTriggerModelResponse(message)
      }

      is TriggerModelBypassed -> {
        // A bypassed trigger model records only the response, because this message carries no step
        // time.
        triggerModelProcessing.addTriggerModelResponse(message)
      }

      is PipelineStartsWith -> modelInference.add(message.proposals, message.previewContext)
      is MappingsRaw -> {
        // The before/after snapshot and the step time come in one message. Diagnostics for
        // individual mappers arrive separately as MapperRaw.
        rawMappingStep.afterTransformations(message.before, message.after)
        rawMappingStep.addWholeStepTime(message.duration)
      }

      is MapperRaw -> rawMappingStep.addMapper(message.mapperDiagnostics)
      is Grouped -> {
        grouping.addGroups(message.groups)
        grouping.addWholeStepTime(message.duration)
      }

      is FilteredRaw -> filteredRaw.addFiltered(message.items)
      is RawFilteringCompleted -> {
        // Filtered items may arrive in several FilteredRaw messages. The step time is recorded
        // only when the completion message arrives.
        filteredRaw.addWholeStepTime(message.duration)
      }


      is Analyzed -> {
        analyzed.addAnalyzed(message.proposals)
        // This duration is a plain number rather than a Duration and is read as milliseconds, so
        // 250 becomes a 250 ms step time.
        analyzed.addWholeStepTime(message.duration.toDuration(DurationUnit.MILLISECONDS))
      }

      is MappingsAnalyzed -> {
        // Same pattern as the raw mapping step, but applied to the panel for analyzed proposals.
        analyzedMappingStep.afterTransformations(message.before, message.after)
        analyzedMappingStep.addWholeStepTime(message.duration)
      }

      is MapperAnalyzed -> analyzedMappingStep.addMapper(message.mapperDiagnostics)
      is FilteredAnalyzed -> filteredAnalyzed.addFiltered(message.items)
      is AnalyzedFilteringCompleted -> {
        filteredAnalyzed.addWholeStepTime(message.duration)
      }

      is ResultProposals -> if (message.proposals.isNotEmpty()) resultProposals.add(message.proposals)
      is AddCachedProposals -> {}
      is FilterModelMessage -> {
        filterModelProcessing.addFilterModelResponse(message)
        filterModelProcessing.addWholeStepTime(message.duration)
      }

      is CaretCustomLanguage -> {}
      is SkipReason -> {}
      is SilentCompletion -> {}
      is ProposalForFilterModel -> {}
      is IncompatibleUxMode -> {}

      is MultilineApplicability -> {
        // The multi-line applicability verdict is shown on the model inference tab, not on a tab
        // of its own.
        modelInference.addMultiLineResult(message.result)
      }

      is IsComment,
      is JsonSchemaLength -> {}
    }

    // Runs for every message, including the ignored ones, so the selection always moves to the
    // last enabled stage.
    tabsPanel.selectLastEnabled()
  }

  override fun dispose() {}
}
