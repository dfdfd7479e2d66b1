/*
 * Turns raw model completion proposals into at most one accepted, analyzed proposal. `run` drives
 * a fixed sequence: raw transformers, grouping of similar proposals, raw filtering, analysis of a
 * capped prefix, analyzed transformation and analyzed filtering. A final filter-model check then
 * runs on the first survivor. Steps that read the editor or file run inside
 * `completionPipelineReadAction`, and each step reports its inputs, outputs or timing to
 * `sessionLogger`. Soft filters can be muted, but a failed hard filter always drops the proposal.
 */
package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.AnalyzedFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredRaw
import com.intellij.ml.inline.completion.impl.diagnostic.Grouped
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.MapperAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MapperRaw
import com.intellij.ml.inline.completion.impl.diagnostic.MappingsAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MappingsRaw
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.PreviewContext
import com.intellij.ml.inline.completion.impl.diagnostic.ProposalForFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.RawFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.SequentialProposalsAnalyzer
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.postprocessing.grouper.RawProposalsGrouper
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.DiagnosableProposalTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.ProposalTransformer
import com.intellij.ml.inline.completion.impl.relevance.FilterModelProcessing
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.measureTimedValue
import org.jetbrains.annotations.ApiStatus

/**
 * `muteSoftFilters` lets proposals that fail only soft filters survive `selectValidProposals`, and
 * it also overrides a negative filter-model verdict. `maxSuggestionsForAnalysis` caps how many raw
 * survivors reach the analyzer.
 */
@ApiStatus.Internal
class MLCompletionPostprocessingPipeline(
  softFilters: List<ProposalFilter>,
  private val hardFilters: List<ProposalFilter>, // you will not be able to mute hard filters
  private val muteSoftFilters: Boolean,
  private val rawTransformers: List<ProposalTransformer>,
  private val grouper: RawProposalsGrouper,
  private val analyzer: SequentialProposalsAnalyzer,
  private val maxSuggestionsForAnalysis: Int,
  private val filterModelProcessing: FilterModelProcessing,
  private val sessionLogger: MLCompletionSessionEventsReporter
) {
  /**
   * Soft filters come first, then hard ones. Every proposal is checked against all of them, so
   * each failure list names every failing filter in this order, not just the first one.
   */
  private val filters = softFilters + hardFilters

  private suspend fun transformRaw(parameters: MLCompletionParameters,
                                   proposals: List<RawMLCompletionProposal>
  ): List<RawMLCompletionProposal> {
    val transformed = measureTimedValue {
      completionPipelineReadAction(parameters.editor) {
        proposals.map {
          // The fold applies transformers in list order, and each one receives the previous one's
          // output. With no transformers, a proposal passes through unchanged.
          rawTransformers.fold(it) { acc, transformer ->
            transformer.transformRaw(acc)
          }
        }
      }
    }

    // Logging happens after the read action has finished. One `MapperRaw` event is fired for each
    // transformer that implements `DiagnosableProposalTransformer`.
    onRawTransformationsFinished(proposals, transformed.value, transformed.duration)

    return transformed.value
  }

  private fun onRawTransformationsFinished(original: List<RawMLCompletionProposal>,
                                           transformed: List<RawMLCompletionProposal>,
                                           duration: Duration) {
    sessionLogger.fire { MappingsRaw(original, transformed, duration) }
    rawTransformers.filterIsInstance<DiagnosableProposalTransformer>().forEach {
      sessionLogger.fire { MapperRaw(it.provideDiagnostics()) }
    }
  }

  private fun group(proposals: List<RawMLCompletionProposal>): List<RawMLCompletionProposal> {
    // `groupSimilar` returns a map whose keys are the representatives that go forward. The whole
    // map, with its grouped members, is only reported.
    val (grouped, time) = measureTimedValue { grouper.groupSimilar(proposals) }

    sessionLogger.fire { Grouped(grouped, time) }
    return grouped.keys.toList()
  }

  private fun hasHardFailure(filtersOfProposal: List<ProposalFilter>): Boolean {
    // Membership is checked against `hardFilters`, so a single hard failure among several soft
    // ones is enough to return true.
    return filtersOfProposal.any { it in hardFilters }
  }

  private fun <T : MLCompletionProposal> selectValidProposals(results: Map<out T, List<ProposalFilter>>): List<T> {
    // `associateWith` and `Map.filter` both keep insertion order, so survivors stay in the order
    // produced by grouping. Equal proposals collapse into one key.
    return results.filter {
      // Examples: an empty failure list keeps the proposal. A list of `[soft]` drops it unless
      // soft filters are muted. A list of `[soft, hard]` drops it either way.
      if (it.value.isNotEmpty() && (!muteSoftFilters || hasHardFailure(it.value))) {
        return@filter false
      }
      return@filter true
    }.keys.toList()
  }

  private suspend fun filterRawProposals(parameters: MLCompletionParameters,
                                         groupedProposals: List<RawMLCompletionProposal>
  ): Map<RawMLCompletionProposal, List<ProposalFilter>> {
    val (filteredProposals, time) = measureTimedValue {
      // Filters may read PSI or documents, so checks run under the pipeline read action. The
      // timing includes the time spent acquiring that action.
      completionPipelineReadAction(parameters.editor) { filterRaw(groupedProposals) }
    }
    sessionLogger.fire { RawFilteringCompleted(filteredProposals, time) }
    return filteredProposals
  }

  @RequiresReadLock
  private fun filterRaw(items: List<RawMLCompletionProposal>): Map<RawMLCompletionProposal, List<ProposalFilter>> {
    return items.processWith(filters) { filter, proposal -> filter.checkRaw(proposal) }.also {
      sessionLogger.fire { FilteredRaw(it) }
    }
  }

  private suspend fun analyzeProposals(rawProposals: List<RawMLCompletionProposal>): List<AnalyzedMLCompletionProposal> {
    // Only a prefix is analyzed. For example, with a cap of 3 and 5 survivors, the last 2 are
    // discarded. A cap of 0 yields an empty list, and a negative cap makes `take` throw.
    val proposalsForAnalysis = rawProposals.take(maxSuggestionsForAnalysis)
    return analyzer.analyze(proposalsForAnalysis)
  }

  private suspend fun transformAnalyzed(parameters: MLCompletionParameters,
                                        proposals: List<AnalyzedMLCompletionProposal>
  ): List<AnalyzedMLCompletionProposal> {
    val transformed = measureTimedValue {
      completionPipelineReadAction(parameters.editor) {
        proposals.map {
          // The same `rawTransformers` list is reused for analyzed proposals through
          // `transformAnalyzed`, again folded in list order.
          rawTransformers.fold(it) { acc, transformer ->
            transformer.transformAnalyzed(acc)
          }
        }
      }
    }

    onAnalyzedTransformationsFinished(proposals, transformed.value, transformed.duration)

    return transformed.value
  }

  private fun onAnalyzedTransformationsFinished(original: List<AnalyzedMLCompletionProposal>,
                                                transformed: List<AnalyzedMLCompletionProposal>,
                                                duration: Duration) {
    sessionLogger.fire { MappingsAnalyzed(original, transformed, duration) }
    // Diagnostics are requested a second time here, so each diagnosable transformer reports once
    // per stage.
    rawTransformers.filterIsInstance<DiagnosableProposalTransformer>().forEach {
      sessionLogger.fire { MapperAnalyzed(it.provideDiagnostics()) }
    }
  }

  private suspend fun filterAnalyzedProposals(parameters: MLCompletionParameters,
                                              analyzed: List<AnalyzedMLCompletionProposal>
  ): Map<AnalyzedMLCompletionProposal, List<ProposalFilter>> {
    val (filteredProposals, time) = measureTimedValue {
      completionPipelineReadAction(parameters.editor) { filterAnalyzed(analyzed) }
    }
    sessionLogger.fire { AnalyzedFilteringCompleted(filteredProposals, time) }
    return filteredProposals
  }

  @RequiresReadLock
  private fun filterAnalyzed(items: List<AnalyzedMLCompletionProposal>): Map<AnalyzedMLCompletionProposal, List<ProposalFilter>> {
    return items.processWith(filters) { filter, proposal -> filter.checkAnalyzed(proposal) }.also {
      sessionLogger.fire { FilteredAnalyzed(it) }
    }
  }

  private suspend fun processFilterModel(filteredAnalyzed: List<AnalyzedMLCompletionProposal>, request: MLCompletionRequest): AnalyzedMLCompletionProposal? {
    // Only the first surviving proposal is ever considered. If no proposals survive, the pipeline
    // produces no result.
    val proposal = filteredAnalyzed.firstOrNull() ?: return null
    // Proposals marked as coming from the external model skip both the filter-model event and the
    // filter model itself.
    if (MLCompletionProposalsDetails.EXTERNAL_MODEL_MARKER in proposal.details) return proposal
    val message = ProposalForFilterModel(proposal, request.parameters.editor.document, request.parameters.offset, request.parameters.file)
    sessionLogger.fire { message }

    val shallPass = filterModelProcessing.run(proposal, request)
    // When soft filters are muted, the filter model still runs, but its rejection is ignored.
    return if (shallPass || muteSoftFilters) proposal else null
  }

  suspend fun run(proposals: List<RawMLCompletionProposal>, request: MLCompletionRequest): List<AnalyzedMLCompletionProposal> {
    // The early return fires no session events at all, not even `PipelineStartsWith`.
    if (proposals.isEmpty()) {
      return emptyList()
    }

    onPipelineStart(proposals, request)
    val transformedRaw = transformRaw(request.parameters, proposals)
    val grouped = group(transformedRaw)
    // Filtering happens after grouping, so only group representatives are checked. Grouped-away
    // variants never get a chance to pass instead.
    val filteredRaw = filterRawProposals(request.parameters, grouped).let { selectValidProposals(it) }
    val analyzedProposals = analyzeProposals(filteredRaw)
    val transformedAnalyzed = transformAnalyzed(request.parameters, analyzedProposals)
    val filteredAnalyzedProposals = filterAnalyzedProposals(request.parameters, transformedAnalyzed).let { selectValidProposals(it) }
    // Wrapping the value in a list lets the null case return an empty list through the elvis
    // operator. In that case `ResultProposals` is not fired.
    val (proposal) = processFilterModel(filteredAnalyzedProposals, request)?.let { listOf(it) } ?: return emptyList()
    sessionLogger.fire { ResultProposals(listOf(proposal), Instant.now()) }
    // The result list always holds exactly one proposal on this path.
    return listOf(proposal)
  }

  private suspend fun onPipelineStart(proposals: List<RawMLCompletionProposal>, request: MLCompletionRequest) {
    val context = completionPipelineReadAction(request.parameters.editor) {
      val documentText = request.parameters.file.text
      val offset = request.parameters.offset
      // The file text is split at the caret into prefix and suffix. The offset must lie between 0
      // and the text length, or `substring` throws.
      PreviewContext(documentText.substring(0, offset), documentText.substring(offset), request.parameters.accurateLanguage)
    }
    sessionLogger.fire { PipelineStartsWith(proposals, context) }
  }

  @Deprecated("Will be inlined soon")
  suspend fun runForExactMatchCached(proposal: AnalyzedMLCompletionProposal): AnalyzedMLCompletionProposal? {
    // A cached exact match skips every stage. Only the result event is reported, stamped with the
    // current time.
    sessionLogger.fire { ResultProposals(listOf(proposal), Instant.now()) }
    return proposal
  }

  // Maps each proposal to the filters it fails.
  private fun <T : MLCompletionProposal> List<T>.processWith(
    filterList: Iterable<ProposalFilter>,
    predicate: (filter: ProposalFilter, proposal: T) -> Boolean
  ): Map<T, List<ProposalFilter>> {
    // Example: with filters `[A, B, C]`, a proposal that passes A but fails B and C maps to `[B,
    // C]`. A proposal that passes all three maps to an empty list.
    return associateWith { proposal ->
      filterList.filter { filter -> !predicate(filter, proposal) }
    }
  }
}
