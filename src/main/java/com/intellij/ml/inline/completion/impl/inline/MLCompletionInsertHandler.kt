/*
 * Post-processes an accepted ML inline suggestion once the default insert handler has put it into
 * the editor. After insertion it shifts the caret by a stored amount and, for multi-line
 * insertions, reformats the stretch up to a following enclosure on the same line. It then starts
 * auto-import, and in first-line mode it caches the remaining lines as a trimmed proposal and
 * schedules a manual call to show them. Subclasses supply the language kit, the coroutine scope
 * and the cache service.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.utils.InlineCompletionSkipElementUtils
import com.intellij.formatting.FormatTextRanges
import com.intellij.formatting.service.FormattingServiceUtil
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.features.autoimport.runAutoImportAsync
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.startOffset
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class MLCompletionInsertHandler(private val providerId: InlineCompletionProviderID) : DefaultInlineCompletionInsertHandler() {

  companion object {
    /**
     * The integer stored under this key is added to the caret offset after insertion; when no
     * value is stored, the caret stays where the default handler left it.
     */
    val CARET_SHIFT_AFTER_INSERTION_KEY = Key.create<Int>("full.line.inline.caret.shift")

    private val LOG = MLCompletionLogger(thisLogger(), MLCompletionLogger.FeatureType.Completion)
  }

  protected abstract fun getLanguageKit(language: Language): MLCompletionLanguageKit?

  protected abstract fun getCoroutineScope(project: Project): CoroutineScope

  protected abstract fun getCacheService(project: Project): MLInlineCompletionCache


  /**
   * The default insertion runs first so the text is in the document, and the caret is shifted
   * before first-line handling because that step reads the caret offset.
   */
  override fun afterInsertion(
    environment: InlineCompletionInsertEnvironment,
    elements: List<InlineCompletionElement>
  ) {
    super.afterInsertion(environment, elements)
    moveCaretBeforeSuffix(environment)
    // Reformatting runs only when at least one inserted element spans lines.
    if (elements.any { '\n' in it.text }) {
      formatSpacesAfterSuggestion(environment)
    }
    performAutoImport(environment)
    handleFirstLineMode(environment)
  }

  private fun moveCaretBeforeSuffix(environment: InlineCompletionInsertEnvironment) {
    environment.getUserData(CARET_SHIFT_AFTER_INSERTION_KEY)?.let { shift ->
      val caret = environment.editor.caretModel.currentCaret
      caret.moveToOffset(caret.offset + shift)
    }
  }

  private fun performAutoImport(environment: InlineCompletionInsertEnvironment) {
    // Returns silently when no language kit or no import fixer exists for the language.
    val importFixer = getLanguageKit(getLanguage(environment))?.importFixer ?: return
    val project = environment.file.project
    importFixer.runAutoImportAsync(getCoroutineScope(project), environment.file, environment.editor, environment.insertedRange)
  }

  private fun getLanguage(environment: InlineCompletionInsertEnvironment): Language {
    // The request's language is preferred, and the file's language is used when there is no
    // request.
    return environment.request?.let { MLCompletionLanguageUtils.getMostAccurateLanguage(it) } ?: environment.file.language
  }

  private fun formatSpacesAfterSuggestion(environment: InlineCompletionInsertEnvironment) {
    ThreadingAssertions.assertWriteAccess()
    try {
      val editor = environment.editor
      val document = editor.document
      val file = environment.file
      val insertedEndOffset = environment.insertedRange.endOffset
      // There is nothing to format when nothing was inserted or the insertion ends at the end of
      // the document.
      if (environment.insertedRange.isEmpty || environment.insertedRange.endOffset >= document.textLength) {
        return
      }
      // The document is committed so the PSI lookup below sees the inserted text.
      PsiDocumentManager.getInstance(file.project).commitDocument(editor.document)
      val languageKit = getLanguageKit(file.language) ?: return
      val enclosureOffset = getEnclosureOffsetRightAfter(file, insertedEndOffset, languageKit.enclosures) ?: return
      // Formatting is limited to one line: if the insertion ends at 40 and a closing enclosure
      // sits at 43 on that line, the range 40 to 44 is reformatted, including the enclosure
      // character.
      if (document.getLineNumber(insertedEndOffset) != document.getLineNumber(enclosureOffset)) return
      if (enclosureOffset + 1 <= insertedEndOffset || enclosureOffset >= document.textLength) return
      doQuickFormat(file, TextRange(insertedEndOffset, enclosureOffset + 1))
    }
    catch (e: Exception) {
      LOG.errorIfNotMessage(e)
    }
  }

  /**
   * Takes the leaf at the offset, skips forward over whitespace, and returns that element's start
   * offset only if its first character is an enclosure under the kit's definition; otherwise it
   * returns null.
   */
  private fun getEnclosureOffsetRightAfter(file: PsiFile,
                                           offset: Int,
                                           enclosureSupporter: MLCompletionEnclosuresSupporter): Int? {
    ThreadingAssertions.assertReadAccess()
    if (!file.textRange.contains(offset)) return null
    val element = file.findElementAt(offset) ?: return null
    val deepestLast = PsiTreeUtil.getDeepestLast(element) ?: return null
    val last = (deepestLast as? PsiWhiteSpace)?.let { PsiTreeUtil.skipWhitespacesForward(it) } ?: deepestLast
    val textIfEnclosure = last.text.firstOrNull() ?: return null
    return if (enclosureSupporter.definition.isEnclosure(textIfEnclosure)) last.startOffset else null
  }

  private fun doQuickFormat(file: PsiFile, range: TextRange) {
    val formattingService = FormattingServiceUtil.findService(file, false, false)
    formattingService.formatRanges(file, FormatTextRanges(range, true), true, true)
  }

  /**
   * In first-line mode only the first line was inserted. The remaining lines become a new
   * proposal, and prefixLength is the full text length minus the remaining text. For example,
   * "foo()\n  bar" has 11 characters and "\n  bar" has 6, so the 5-character prefix "foo()" is
   * trimmed off.
   */
  private fun handleFirstLineMode(environment: InlineCompletionInsertEnvironment) {
    val firstLineModeInfo = environment.getUserData(MLCompletionFirstLineModeInfo.KEY) ?: return
    val extractedFirstLine = firstLineModeInfo.extractedFirstLine ?: return
    val initialProposal = firstLineModeInfo.initialProposal

    val suffixElements = extractedFirstLine.otherLines
    val suffixText = suffixElements.joinToString(separator = "") { it.text }

    // Skip elements and auto-inserted offsets are laid out against the current caret offset, which
    // is why the caret shift has to run earlier.
    val newSuffixElements = InlineCompletionSkipElementUtils.insertOffsetsAndAdditionalLines(
      suffixElements, extractedFirstLine.offsetsToInsertAutomatically, environment.editor,
      environment.editor.caretModel.offset, suffixText)
    val newSkipOffsets = getSkipOffsets(newSuffixElements)

    val initialSuggestion = initialProposal.suggestion + initialProposal.suffix.presentation
    val prefixLength = initialSuggestion.length - suffixText.length

    var finalProposal = initialProposal.trimPrefix(initialSuggestion.take(prefixLength))
    if (finalProposal == null) {
      LOG.warn("ML Completion: cannot trim a suggestion's prefix for the first-line mode. Prefix mismatch.")
      return
    }
    // Skip positions are stored as matched-symbol indices before the tail trim, because
    // trimEndingMatchedSymbols reads them from the details.
    finalProposal.details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES] = newSkipOffsets
    finalProposal = trimEndingMatchedSymbols(finalProposal)
    if (finalProposal == null) {
      LOG.warn("ML Completion: cannot trim a suggestion's suffix for the first-line mode. Suffix mismatch.")
      return
    }

    cacheSuggestion(environment, finalProposal)
    // The proposal is cached before the manual call is scheduled, and the call is deferred to run
    // after the current insertion.
    application.invokeLater {
      val newEvent = InlineCompletionEvent.ManualCall.create(environment.editor, providerId,
                                                             MLCompletionManualCallPurpose.ShowRemainingMultiline)
      InlineCompletion.getHandlerOrNull(environment.editor)?.invokeEvent(newEvent)
    }
  }

  /**
   * Each character of a skip element is recorded by its index in the joined text; for elements
   * "ab" (plain) and ")" (skip), the result is {2}.
   */
  private fun getSkipOffsets(elements: List<InlineCompletionElement>): Set<Int> {
    val result = mutableSetOf<Int>()
    var offset = 0
    for (element in elements) {
      if (element is InlineCompletionSkipTextElement) {
        for (i in 0 until element.text.length) {
          result.add(offset + i)
        }
      }
      offset += element.text.length
    }
    return result
  }

  // Cuts off the trailing characters that are all marked as matched symbols
  private fun trimEndingMatchedSymbols(proposal: AnalyzedMLCompletionProposal): AnalyzedMLCompletionProposal? {
    // For example, a length of 6 with matched indices {4, 5} stops at 4, so the last 2 characters
    // are trimmed; with no matched set, takeLast(0) trims nothing.
    val length = proposal.suggestion.length + proposal.suffix.presentation.length
    var finalLength = length
    val matched = proposal.details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES) ?: emptySet()
    while (finalLength > 0 && finalLength - 1 in matched) {
      finalLength--
    }
    return proposal.trimSuffix((proposal.suggestion + proposal.suffix.presentation).takeLast(length - finalLength))
  }

  private fun cacheSuggestion(environment: InlineCompletionInsertEnvironment, proposal: AnalyzedMLCompletionProposal) {
    // Building the cache key reads editor state, so it runs inside a read action.
    val cacheKey = runReadAction { LightweightCacheKey.of(environment.editor) }
    val project = environment.file.project
    getCacheService(project).cacheAnalyzed(cacheKey, proposal)
  }
}
