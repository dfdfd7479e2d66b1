/*
 * Assembles the post-processing pipeline of one request inside a completion read action.
 * Transformers come from three sources (predefined, code-specific and the kit's custom ones) and
 * are sorted by their order. Soft filters can be muted, while hard filters always apply. The
 * grouper, the analyzer and the relevance-model processing are added too. Each open method can be
 * overridden, and createPipeline calls them while it builds the pipeline.
 */
package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.SequentialProposalsAnalyzer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ASCIIFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.CompletionContainsCommentFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.EmptyStringFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.EqualToOneselfPatternFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.HighEntropyFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.IncorrectCodeFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.LineRepetitionFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProfanityFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProhibitedPatternsFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ScoreFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.SemanticFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.secretFilters
import com.intellij.ml.inline.completion.impl.postprocessing.grouper.RawProposalsGrouper
import com.intellij.ml.inline.completion.impl.postprocessing.grouper.SameTextGrouper
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.CodeSpecificTransformersProvider
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.MatchTextAfterCaretTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.ProposalTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.RemoveCommentsTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.RemoveSensitiveTagsTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.TrimByUnbalancedCloseEnclosureTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.TrimMatchedSuffixInCompletionTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.TrimSimilarLinesTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.TrimTrailingMatchedSymbolsTransformer
import com.intellij.ml.inline.completion.impl.relevance.FilterModelProcessing
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.util.TextRange

/**
 * Builds the post-processing pipeline of a request: the predefined transformers and filters, the language kit's own,
 * the analyzer and the relevance model. A provider subclasses it to change a part.
 */
open class MLCompletionPipelineProvider(private val request: MLCompletionRequest) {
  /**
   * Both are getters, so they read the request again on each access rather than caching it.
   */
  private val kit get() = request.languageKit
  private val parameters get() = request.parameters

  /**
   * The same policy feeds the analyzer and IncorrectCodeFilter, so overriding it changes both.
   */
  open fun getRedCodePolicy(): RedCodePolicy = RedCodePolicy.PROHIBIT_CRITICAL_ERRORS

  /**
   * The cap passed to the pipeline as maxSuggestionsForAnalysis.
   */
  open fun getMaxSuggestionsForAnalysis(): Int = 3

  /** Whether soft filters are muted: their verdicts are reported but remove nothing. */
  open fun getRelaxedFilters(): Boolean = kit.languageSettings.muteFilters

  open fun getAnalyzer(): SequentialProposalsAnalyzer =
    SequentialProposalsAnalyzer(kit, parameters, request.sessionLogger, getRedCodePolicy())

  /**
   * The last argument is false only when the kit's filter-model state is Silent.
   */
  open fun getFilterModelProcessing(): FilterModelProcessing =
    FilterModelProcessing(kit, request.sessionLogger, kit.languageSettings.filterModelState != FilterModelState.Silent)

  /**
   * By default, SameTextGrouper groups raw proposals.
   */
  open fun getGrouper(): RawProposalsGrouper = SameTextGrouper

  /** Adds a provider's own soft filters. */
  open fun patchSoftFilters(filters: MutableList<ProposalFilter>, lastLine: String) {}

  /**
   * Reading the document, the offset and the configuration inside this action ties them to one
   * consistent state of the session's editor.
   */
  suspend fun createPipeline(): MLCompletionPostprocessingPipeline = completionPipelineReadAction(parameters.editor) {
    val document = parameters.editor.document
    val offset = parameters.offset
    // This is the text from the caret line's start to the caret. For "  val x = fo|o" it is "  val
    // x = fo", and it is empty when the caret is at the line start. The entropy, profanity,
    // pattern and secret filters receive it.
    val lastLine = document.getText(TextRange(document.getLineStartOffset(document.getLineNumber(offset)), offset))
    // The kit's configurator is asked once per pipeline for its transformers, soft filters and
    // validators.
    val configuration = kit.pipelineConfigurator.configure(parameters)
    // The transformers that take this context share one instance of it.
    val context = MLCompletionProposalsContext(kit, parameters.editor, offset, parameters.file)

    // The order written here does not decide the run order, because the list is sorted by each
    // transformer's order. sortedBy is stable, so on equal order these run before the
    // code-specific and custom transformers.
    val transformers = mutableListOf<ProposalTransformer>(
      TrimSimilarLinesTransformer(),
      MatchTextAfterCaretTransformer(kit, context),
      TrimByUnbalancedCloseEnclosureTransformer(kit, context),
      TrimMatchedSuffixInCompletionTransformer(context),
      RemoveSensitiveTagsTransformer(document, offset),
      TrimTrailingMatchedSymbolsTransformer(),
      RemoveCommentsTransformer(kit, parameters),
    )
    transformers += CodeSpecificTransformersProvider.getTransformers(request)
    transformers += configuration.transformers.custom

    // These filters can be muted through getRelaxedFilters, in which case their verdicts remove
    // nothing.
    val softFilters = mutableListOf<ProposalFilter>(
      ScoreFilter, SemanticFilter, ASCIIFilter, EqualToOneselfPatternFilter, LineRepetitionFilter,
      HighEntropyFilter.Base64(lastLine), HighEntropyFilter.Hex(lastLine),
      CompletionContainsCommentFilter(kit, parameters), IncorrectCodeFilter(getRedCodePolicy()),
    )
    softFilters += configuration.filters
    // The hook runs after the kit's filters are added, so an override sees and can change the
    // whole soft list.
    patchSoftFilters(softFilters, lastLine)

    // Hard filters are not affected by muting. The secret filters and the kit's validators are
    // appended after these three.
    val hardFilters = mutableListOf<ProposalFilter>(EmptyStringFilter, ProfanityFilter(lastLine), ProhibitedPatternsFilter(lastLine))
    hardFilters += secretFilters(lastLine)
    hardFilters += configuration.validators

    // This value is what the read action returns, and so it is the result of createPipeline.
    MLCompletionPostprocessingPipeline(
      softFilters = softFilters,
      hardFilters = hardFilters,
      muteSoftFilters = getRelaxedFilters(),
      rawTransformers = transformers.sortedBy { it.order },
      grouper = getGrouper(),
      analyzer = getAnalyzer(),
      maxSuggestionsForAnalysis = getMaxSuggestionsForAnalysis(),
      filterModelProcessing = getFilterModelProcessing(),
      sessionLogger = request.sessionLogger,
    )
  }
}
