/*
 * Inserts an inline completion suggestion into a copy of the file, runs every configured
 * enrichment tool against that copy, checks the bounds of the returned special ranges and packs
 * them into an Enrichment. The constructor sorts the tools by kind: inspection-based tools run
 * together through the inspection engine, on-range tools run once per PSI element that overlaps
 * the suggestion, and raw tools get the editor and the full context. Subclasses supply only
 * buildFileWithSuggestion and may switch on inspectInjectedPsi. A CommentEnrichmentTool is added
 * whenever a string literal supporter is passed in.
 */
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.codeInspection.InspectionEngine
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.util.PairProcessor

abstract class SuggestionEnricherBase @JvmOverloads constructor(
  enrichmentTools: List<EnrichmentTool> = listOf(),
  stringLiteralSupporter: MLCompletionStringLiteralSupporter?
): SuggestionEnricher {

  @Deprecated(
    "Use the constructor with MLCompletionStringLiteralSupporter parameter instead.",
    ReplaceWith("SuggestionEnricherBase(enrichmentTools, stringLiteralSupporter)")
  )
  /**
   * Passes a null supporter, so objects built through this constructor never get the comment tool.
   */
  constructor(enrichmentTools: List<EnrichmentTool> = listOf()) : this(enrichmentTools, null)

  companion object {
    fun runInspectionBasedEnrichmentTools(
      toolWrappers: List<LocalInspectionToolWrapper>,
      toolWrapperIdToEnrichmentTool: Map<String, InspectionBasedEnrichmentTool>,
      originalFile: PsiFile,
      suggestionOffset: Int,
      suggestion: String,
      fileWithSuggestions: PsiFile,
      elements: List<PsiElement>,
      inspectInjectedPsi: Boolean = false
    ): List<SpecialRange> {
      // With injected PSI on, inspectEx scans the whole file range, so results can come from
      // outside the suggestion. Otherwise inspectElements looks only at the given elements.
      val results = if (inspectInjectedPsi) {
        InspectionEngine.inspectEx(
          toolWrappers,
          fileWithSuggestions,
          fileWithSuggestions.textRange,
          fileWithSuggestions.textRange,
          true,
          true,
          true,
         ProgressManager.getInstance().progressIndicator,
          PairProcessor.alwaysTrue()
        )
      } else {
        InspectionEngine.inspectElements(
          toolWrappers,
          fileWithSuggestions,
          fileWithSuggestions.textRange,
          true,
          true,
          ProgressManager.getInstance().progressIndicator,
          elements,
          PairProcessor.alwaysTrue()
        )
      }

      return results.entries.flatMap { (toolWrapper, descriptions) ->
        val enrichmentTool = checkNotNull(toolWrapperIdToEnrichmentTool[toolWrapper.id])
        enrichmentTool.convertInspectionsResults(originalFile, suggestionOffset, suggestion, descriptions)
      }
    }

    private fun extendEnrichmentTools(
      customTools: List<EnrichmentTool>,
      stringLiteralSupporter: MLCompletionStringLiteralSupporter?
    ): List<EnrichmentTool> {
      val commentTool = stringLiteralSupporter?.let { CommentEnrichmentTool(it) }
      // Custom tools keep their order and the comment tool, if any, goes last.
      return customTools + listOfNotNull(commentTool)
    }
  }

  protected val LOG: MLCompletionLogger = MLCompletionLogger(Logger.getInstance(SuggestionEnricherBase::class.java), MLCompletionLogger.FeatureType.Completion)

  private val fullEnrichedTools = extendEnrichmentTools(enrichmentTools, stringLiteralSupporter)


  private val toolWrappers: List<LocalInspectionToolWrapper> = fullEnrichedTools.filterIsInstance<InspectionBasedEnrichmentTool>().map { it.toolWrapper }
  /**
   * If two tools share a wrapper id, associateBy keeps the last one, so its converter handles the
   * results for that id.
   */
  private val toolWrapperIdToEnrichmentTool = fullEnrichedTools.filterIsInstance<InspectionBasedEnrichmentTool>().associateBy { it.toolWrapper.id }
  private val onRangeEnrichmentTools = fullEnrichedTools.filterIsInstance<OnRangeElementsEnrichmentTool>()
  private val rawEnrichmentTools = fullEnrichedTools.filterIsInstance<RawEnrichmentTool>()

  // Inheriting classes may override this to also inspect injected PSI
  protected open val inspectInjectedPsi = false

  abstract protected fun buildFileWithSuggestion(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String, matchedEnclosuresIndices: Set<Int>?): PsiFile

  final override fun enrich(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    suffix: String,
    sessionLogger: MLCompletionSessionEventsReporter?,
    matchedEnclosuresIndices: Set<Int>?
  ): SuggestionEnricher.Enrichment {
    val fileWithSuggestion = buildFileWithSuggestion(originalFile, suggestionOffset, suggestion, suffix, matchedEnclosuresIndices)
    // The range uses the original offset. For example, offset 10 with suggestion "abc" gives [10,
    // 13).
    val suggestionRange = TextRange(suggestionOffset, suggestionOffset + suggestion.length)

    // Collects the elements of the built file whose ranges meet the suggestion range. Both the
    // inspection and on-range passes reuse this list.
    val elementsOnRange = SyntaxTraverser
      .psiTraverser(fileWithSuggestion)
      .onRange(suggestionRange)
      .toList()

    // Results are joined in a fixed order: inspection results first, then on-range results, then
    // raw results.
    val specialRanges = runInspectionBasedEnrichmentTools(
      toolWrappers,
      toolWrapperIdToEnrichmentTool,
      originalFile,
      suggestionOffset,
      suggestion,
      fileWithSuggestion,
      elementsOnRange,
      inspectInjectedPsi
    ) +
        runOnRangeEnrichmentTools(originalFile, suggestionOffset, suggestion, elementsOnRange) +
        runRawEnrichmentTools(editor, originalFile, suggestionOffset, suggestion, fileWithSuggestion, suggestionRange, sessionLogger)

    // Throws IllegalArgumentException at the first range out of bounds, so a bad tool result stops
    // the whole enrichment.
    checkRanges(specialRanges, suggestion.length, fileWithSuggestion.textLength)
    return SuggestionEnricher.Enrichment(specialRanges, fileWithSuggestion, suggestionRange)
  }

  private fun runOnRangeEnrichmentTools(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    elements: List<PsiElement>,
  ): List<SpecialRange> = onRangeEnrichmentTools.flatMap { enrichmentTool ->
    elements.flatMap { enrichmentTool.runForElement(originalFile, suggestionOffset, suggestion, it) }
  }

  private fun runRawEnrichmentTools(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange,
    sessionLogger: MLCompletionSessionEventsReporter? = null,
  ): List<SpecialRange> = rawEnrichmentTools.flatMap {
    it.run(editor, originalFile, suggestionOffset, suggestion, fileWithSuggestion, suggestionRange, sessionLogger)
  }

  private fun checkRanges(specialRanges: List<SpecialRange>, suggestionLen: Int, fileLen: Int) {
    specialRanges.forEach {
      // Only these three subtypes are checked. Any other SpecialRange passes through without a
      // check.
      when (it) {
        is CorrectnessError -> {
          // A CorrectnessError location is relative to the suggestion. Because TextRange.contains
          // includes both ends, a length of 3 accepts [0, 3] and the empty range [3, 3], but not
          // [2, 4].
          val errorRange = TextRange(0, suggestionLen)
          require(errorRange.contains(it.location)) { "Error range $it must be inside suggestion (from 0 to suggestionLen=$suggestionLen)" }
        }
        is HighlightedRange -> {
          // Highlight and comment ranges are absolute offsets in the built file, so they are
          // checked against its length, not the suggestion's.
          val errorRange = TextRange(0, fileLen)
          require(errorRange.contains(it.absoluteLocation)) { "Highlight range $it must be inside file (from 0 to suggestionLen=$fileLen)" }
        }
        is CommentRange -> {
          val errorRange = TextRange(0, fileLen)
          require(errorRange.contains(it.absoluteLocation)) { "Comment range $it must be inside file (from 0 to suggestionLen=$fileLen)" }
        }

      }
    }
  }
}
