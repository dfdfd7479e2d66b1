/*
 * Turns an analyzed ML completion proposal into an inline completion suggestion, and decides
 * whether inline completion may start at a caret offset. toSuggestion gets its elements from
 * getInlineCompletionElements. Those elements are highlighted or gray text, with skip elements
 * inserted and shortcut hints appended. When the checker rejects a multi-line proposal, the
 * elements are reduced to their first line. The caret shift and first-line info travel with the
 * suggestion as user data. isApplicableLocation tests the rest of the caret's line against a
 * mid-line policy, which a registry value can override.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionChooseShortcutElement
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutAfterLineElement
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutBelowLineElement
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintState
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSingleSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.utils.InlineCompletionSkipElementUtils
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.kit.MidLineInvocationPolicy
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.text.nullize

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asFlow

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Internal
object MLCompletionInlineCompletionUtils {
  /**
   * The caret shift stored in the data is the negative suffix length, so a suffix ")" gives -1 and
   * moves the caret back one character after insertion.
   */
  suspend fun AnalyzedMLCompletionProposal.toSuggestion(request: MLCompletionRequest,
                                                         multiLineChecker: suspend (MLCompletionRequest) -> Boolean): InlineCompletionSuggestion {
    val inlineRequest = request.parameters.inlineRequest
    var elements = getInlineCompletionElements(inlineRequest)
    var firstLineModeInfo: MLCompletionFirstLineModeInfo = MLCompletionFirstLineModeInfo(this, null)
    var suffixLength: Int = suffix.presentation.length
    // Only proposals that contain a newline and that the checker rejects are cut to their first
    // line. Their caret shift then drops to zero.
    if (suggestion.contains('\n') && !multiLineChecker(request)) {
      // The proposals context is built in indicator-style blocking code, so the coroutine's
      // cancellation still reaches it.
      val proposalsContext = coroutineToIndicator {
        MLCompletionProposalsContext.invoke(request.languageKit, request.parameters.editor, request.parameters.offset,
                                            request.parameters.file)
      }
      val extractedFirstLine = with(MLCompletionMultilineUtils) { elements.extractFirstLine(proposalsContext) }
      elements = extractedFirstLine.line
      suffixLength = 0
      firstLineModeInfo = firstLineModeInfo.copy(extractedFirstLine = extractedFirstLine)
    }
    val data = UserDataHolderBase()
    data.putUserData(MLCompletionInsertHandler.CARET_SHIFT_AFTER_INSERTION_KEY, -suffixLength)
    data.putUserData(MLCompletionFirstLineModeInfo.KEY, firstLineModeInfo)
    return InlineCompletionSingleSuggestion.build(data, elements.asFlow())
  }

  @VisibleForTesting
  suspend fun AnalyzedMLCompletionProposal.getInlineCompletionElements(request: InlineCompletionRequest) : List<InlineCompletionElement> {
    val editor = request.editor
    // The suffix presentation is appended to the suggestion, so highlighting and skip offsets
    // cover both parts.
    val fullSuggestion = suggestion + suffix.presentation
    
    // Highlighting reads the caret offset, so it runs inside the pipeline read action for this
    // editor.
    val elements = if (MLCompletionSettings.instance.state.useHighlighter) completionPipelineReadAction(editor) {
      MLCompletionHighlighterUtils.highlight(request, editor.caretModel.offset, fullSuggestion, correctnessState.highlights(),
                                             correctnessState.comments())
    } else listOf(InlineCompletionGrayTextElement(fullSuggestion))
    
    val finalElements = mutableListOf<InlineCompletionElement>()
    // Matched symbol indices are sorted ascending before skip elements are inserted. Absent
    // details give no skip elements.
    val skipOffset = details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES]?.toList()?.sorted() ?: emptyList()
    InlineCompletionSkipElementUtils.insertSkipElementsAt(elements, skipOffset).forEach(finalElements::add)
    // Hint elements always follow every text and skip element.
    val hintElements = getShortcutHintElements(editor, suggestion)
    finalElements += hintElements
    
    return finalElements
  }
  
  @RequiresReadLock
  fun isApplicableLocation(request: InlineCompletionRequest, midLineInvocationPolicy: MidLineInvocationPolicy): Boolean {
    return isApplicableLocation(request.editor.document, request.endOffset, midLineInvocationPolicy)
  }
  
  @RequiresReadLock
  fun isApplicableLocation(
    document: Document, offset: Int, midLineInvocationPolicy: MidLineInvocationPolicy
  ): Boolean {
    // Lets a cancelled read action stop before any document access.
    ProgressManager.checkCanceled()

    val caretLine = document.getLineNumber(offset)
    val lineEnd = document.getLineEndOffset(caretLine)
    // Holds the text from the offset to the end of its line, without the line separator. It is
    // empty when the offset is already at the line end.
    val lineSuffix = document.getText(TextRange(offset, lineEnd))

    // A registry override, when present, wins over the policy the caller passed in.
    val forcedPolicy = getForcedMidLineInvocationPolicy() ?: midLineInvocationPolicy
    if (forcedPolicy == MidLineInvocationPolicy.STRICT) {
      // Under STRICT, no letter or digit may appear anywhere after the caret. For example, "  );"
      // passes and " x)" fails.
      return ! lineSuffix.any { it.isValuable }
    } else if (forcedPolicy == MidLineInvocationPolicy.RELAXED_V1) {
      // Under RELAXED_V1, whitespace is skipped. " )x" passes because its first non-whitespace
      // character is ')'. Only-whitespace text passes as well.
      val firstNonWhitespace = lineSuffix.firstOrNull { !it.isWhitespace() } ?: return true
      return !firstNonWhitespace.isValuable
    } else if (forcedPolicy == MidLineInvocationPolicy.RELAXED_V2) {
      // Under RELAXED_V2, only the character right at the offset counts. " x" passes because that
      // character is a space.
      val firstSymbol = lineSuffix.firstOrNull() ?: return true
      return !firstSymbol.isValuable
    }
    // Any other policy allows every location.
    return true
  }

  /**
   * Checks the selected option, then the raw string, and returns the first one that exactly
   * matches an enum name. Blank or unmatched values fall through, and the result is null when
   * neither matches.
   */
  fun getForcedMidLineInvocationPolicy(): MidLineInvocationPolicy? {
    val reg = Registry.get("ml.completion.forceMidLineInvocationPolicy")
    // The selected option takes precedence over the raw string value.
    val settings = listOf(reg.selectedOption?.nullize(), reg.asString().nullize())
    for (setting in settings) {
      if (setting == null) continue
      return MidLineInvocationPolicy.entries.firstOrNull { it.name == setting } ?: continue
    }
    return null
  }

  /**
   * Only letters and digits block mid-line invocation. Punctuation and whitespace do not.
   */
  private val Char.isValuable: Boolean
    get() = isLetterOrDigit()


  private suspend fun getShortcutHintElements(editor: Editor, suggestion: String) : List<InlineCompletionElement> {
    if (!MLCompletionSettings.instance.state.inlineHintState.isEnabled) {
      return emptyList()
    }
    
    // The soft-wrap state is read on the EDT.
    val softWrapEnabled = withContext(Dispatchers.EDT) { isSoftWrappingEnabled(editor) }
    
    val caretLine = completionPipelineReadAction(editor) { editor.document.getLineNumber(editor.caretModel.offset) }
    
    if (softWrapEnabled) {
      // With soft wraps the hint goes below the line, and only on the last line of the document.
      val lastLine = caretLine == editor.document.lineCount - 1
      return if (lastLine) listOf(InlineCompletionShortcutBelowLineElement(caretLine)) else listOf()
    }
    else {
      val shortcuts = mutableListOf<InlineCompletionElement>()
      // The choose-shortcut element is added only when the hint state is SHOW_CHOICE, and it comes
      // before the after-line hint.
      if (InlineCompletionShortcutHintState.getState() == InlineCompletionShortcutHintState.SHOW_CHOICE) {
        shortcuts.add(InlineCompletionChooseShortcutElement(caretLine))
      }
      // The check uses the suggestion without its suffix.
      val multiline: Boolean = suggestion.contains('\n')
      shortcuts.add(InlineCompletionShortcutAfterLineElement(caretLine, multiline))
      return shortcuts
    }
  }
}
