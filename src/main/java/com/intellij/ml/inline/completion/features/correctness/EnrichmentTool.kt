package com.intellij.ml.inline.completion.features.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore

/**
 * One check that [SuggestionEnricherBase] runs on the file with the suggestion inserted.
 */
abstract class EnrichmentTool {
  /**
   * The part of [range] (an absolute range of the file with the suggestion) that lies in the
   * suggestion inserted at [suggestionOffset], relative to the suggestion start; null when the
   * range lies outside it. An empty range counts when it sits inside or at an end of the suggestion.
   */
  fun getLocationInSuggestion(range: TextRange, suggestionOffset: Int, suggestion: String): TextRange? {
    // Both ends are offsets in the file with the suggestion.
    val suggestionEnd = suggestionOffset + suggestion.length
    if (range.isEmpty) {
      // An empty range may sit at either end: suggestion "abc" at 10 keeps an empty range at 13 as
      // 3..3.
      return if (range.startOffset in suggestionOffset..suggestionEnd) TextRange.from(range.startOffset - suggestionOffset, 0) else null
    }
    // Clipped to the suggestion: range 8..12 with "abc" at 10 gives 0..2. A non-empty range that
    // only touches an end yields start == end and so null.
    val start = maxOf(range.startOffset, suggestionOffset)
    val end = minOf(range.endOffset, suggestionEnd)
    return if (start < end) TextRange(start - suggestionOffset, end - suggestionOffset) else null
  }

  /**
   * The problem's location in the suggestion, see [getLocationInSuggestion].
   */
  fun getLocationInSuggestion(problemDescriptor: ProblemDescriptor, suggestionOffset: Int, suggestion: String): TextRange? =
    getLocationInSuggestion(problemDescriptor.textRange, suggestionOffset, suggestion)

  /** The range of the file with the suggestion that [problemDescriptor] marks. */
  fun getErrorRangeInFile(problemDescriptor: ProblemDescriptor): TextRange = problemDescriptor.textRange

  /**
   * The extension compiles to the same JVM signature as the (TextRange, Int, String) overload, so
   * it needs its own name.
   */
  @JvmName("getRangeLocationInSuggestion")
  fun TextRange.getLocationInSuggestion(suggestionOffset: Int, suggestion: String): TextRange? =
    getLocationInSuggestion(this, suggestionOffset, suggestion)
}

/**
 * A check made of a local inspection: the enricher runs [toolWrapper] on the elements of the
 * suggestion and hands the problems it reports to [convertInspectionsResults].
 */
abstract class InspectionBasedEnrichmentTool(localInspectionTool: LocalInspectionTool) : EnrichmentTool() {
  /**
   * Made once per tool instance and reused by every run of it.
   */
  val toolWrapper: LocalInspectionToolWrapper = LocalInspectionToolWrapper(localInspectionTool)

  /**
   * offset is where the suggestion starts in the file with the suggestion, the file whose ranges
   * the descriptors carry.
   */
  abstract fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>,
  ): List<SpecialRange>

  /**
   * Highlight types outside this set, warnings among them, do not count as making a suggestion
   * wrong.
   */
  companion object {
    /**
     * Highlight types of problems that make a suggestion wrong.
     */
    val CRITICAL_HIGHLIGHT_TYPE: Set<ProblemHighlightType> = setOf(
      ProblemHighlightType.ERROR,
      ProblemHighlightType.GENERIC_ERROR,
      ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
      ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
      ProblemHighlightType.WRONG_REFERENCE,
    )
  }
}

/**
 * A check run on each PSI element of the file with the suggestion that overlaps the suggestion.
 */
abstract class OnRangeElementsEnrichmentTool : EnrichmentTool() {
  /**
   * Called once per overlapping element; element ranges are offsets in the file with the
   * suggestion.
   */
  abstract fun runForElement(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, element: PsiElement): List<SpecialRange>
}

/**
 * A check run once on the whole file with the suggestion, with the editor at hand.
 */
abstract class RawEnrichmentTool : EnrichmentTool() {
  /**
   * Runs once per suggestion, so it may walk the whole suggestion range itself.
   */
  abstract fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange,
    sessionLogger: MLCompletionSessionEventsReporter?,
  ): List<SpecialRange>
}

/**
 * A copy of [originalFile] with [suggestion] and a space inserted at [suggestionOffset]; as many
 * characters after the offset as the suggestion already closes are dropped, so they are not
 * doubled. The copy knows its original file.
 */
internal fun createFileWithSuggestion(originalFile: PsiFile, suggestionOffset: Int, suggestion: String,
                                      matchedEnclosuresIndices: Set<Int>?): PsiFile {
  // Each matched enclosure stands for one character after the offset that the suggestion already
  // closes. E.g. "f()" with offset 2, suggestion "x)" and one match gives "f(x) ", not "f(x) )".
  val matched = matchedEnclosuresIndices?.size ?: 0
  return PsiFileFactory.getInstance(originalFile.project).createFileFromText(
    originalFile.name, originalFile.language,
    originalFile.text.let { it.take(suggestionOffset) + suggestion + " " + it.drop(suggestionOffset + matched) },
    true, true, false, PsiUtilCore.getVirtualFile(originalFile),
  ).also { it.putUserData(PsiFileFactory.ORIGINAL_FILE, originalFile) }
}
