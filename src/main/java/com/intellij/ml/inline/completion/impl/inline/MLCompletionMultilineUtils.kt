/*
 * Decides whether an ML inline suggestion may span several lines and, when it does, cuts its
 * elements into a first line and the rest. isMultiLineSuitable runs ordered checks, reading the
 * document under completionPipelineReadAction. extractFirstLine joins the element texts and, if an
 * opening enclosure on the first line closes on a later line, splits just after the opener and may
 * append a virtual closer. split, isSkipped and getAttributesForLineEnding all count offsets in
 * characters across the concatenated element texts.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionVirtualLineEndingElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.EnclosureLexeme
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findPairIndices
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import com.intellij.util.containers.addIfNotNull
import java.awt.Font

internal object MLCompletionMultilineUtils {
  /**
   * Checks run in order and the first match wins: a disabled language kit overrides everything,
   * while direct calls, show-rest events and inserted suggestions enable multiline even with an
   * open lookup or text after the caret.
   */
  suspend fun isMultiLineSuitable(request: MLCompletionRequest): MultiLineApplicabilityResult {
    val parameters = request.parameters
    val event = parameters.inlineRequest.event

    if (request.languageKit.languageSettings.multilinePolicy == MultilinePolicyType.DISABLED) return MultiLineApplicabilityResult.DISABLED_BY_LANGUAGE_KIT

    if (event is InlineCompletionEvent.DirectCall) return MultiLineApplicabilityResult.ENABLED_DIRECT_CALL

    if (event.isShowRemainingMultilineEvent()) return MultiLineApplicabilityResult.ENABLED_SHOW_REST

    if (event is InlineCompletionEvent.SuggestionInserted) return MultiLineApplicabilityResult.ENABLED_AFTER_SUGGESTION_INSERTED

    if (LookupManager.getInstance(parameters.file.project).activeLookup != null) return MultiLineApplicabilityResult.DISABLED_BY_LOOKUP

    if (hasValuableOnTheRight(parameters.inlineRequest))  return MultiLineApplicabilityResult.DISABLED_BY_VALUABLE_ON_THE_RIGHT

    val scopeSupporter = request.languageKit.multilineSupporter
    // Only this last, language-specific check runs inside the read action, after the cheaper
    // checks have passed.
    return completionPipelineReadAction(parameters.editor) {
      if (!scopeSupporter.isMultilineSuitable(parameters.position, parameters.editor.document, parameters.offset)) {
        MultiLineApplicabilityResult.DISABLED_BY_LANGUAGE_SUPPORTER
      } else {
        MultiLineApplicabilityResult.ENABLED
      }
    }
  }

  fun List<InlineCompletionElement>.isMultiline(): Boolean {
    return this.any { '\n' in it.text }
  }

  fun List<InlineCompletionElement>.extractFirstLine(context: MLCompletionProposalsContext): MLCompletionExtractedFirstLine {
    val suggestion = this.joinToString("") { it.text }

    // The index of the first newline equals the first line's length without the newline; -1 means
    // a single line, returned unchanged.
    val lengthOfFirstLine = suggestion.indexOf('\n')
    if (lengthOfFirstLine == -1) {
      return MLCompletionExtractedFirstLine(this, emptyList(), emptyList())
    }
    // The joined text is wrapped as a raw proposal only so the context can lex it into enclosure
    // lexemes.
    val proposal = RawMLCompletionProposal(suggestion, 0.99)
    val lexemes = context.lexemesOf(proposal)
    val enclosures = lexemes.enclosures()
    val enclosureIndices = enclosures.findPairIndices(context.kit.enclosures.definition)

    // Finds the first opener that starts on the first line and whose pair starts at or after the
    // newline, e.g. in "foo(\n  a\n)" the '(' at 3 is before 4 and its ')' at 9 is after.
    val enclosureOnOneLineIndex = enclosureIndices.indices.find { enclosureIndex ->
      val pairIndex = enclosureIndices[enclosureIndex]
      enclosures[enclosureIndex].offset < lengthOfFirstLine &&
      enclosures[enclosureIndex] is EnclosureLexeme.Open &&
      pairIndex != null && enclosures[pairIndex].offset >= lengthOfFirstLine
    }

    if (enclosureOnOneLineIndex == null) {
      val (firstLine, otherLines) = this.split(lengthOfFirstLine)
      return MLCompletionExtractedFirstLine(firstLine, otherLines, emptyList())
    }

    // Splitting after the opener keeps it on the first line: with the example, split at 4 gives
    // "foo(" and "\n  a\n)", and pairOffset is 9 - 4 = 5 within the rest.
    val enclosureSplitIndex = enclosures[enclosureOnOneLineIndex].offset + 1
    val (firstLine, otherLines) = this.split(enclosureSplitIndex)
    val pairEnclosure = enclosures[enclosureIndices[enclosureOnOneLineIndex]!!]
    val pairOffset = pairEnclosure.offset - enclosureSplitIndex
    // If the closer in the rest falls on a skip element, no virtual closer is added and no skip
    // offset is reported.
    val isPairEnclosureSkipped = otherLines.isSkipped(pairOffset)
    val firstLineWithEnclosure = if (isPairEnclosureSkipped) {
      firstLine
    } else {
      val attr = getAttributesForLineEnding(context.editor, firstLine)
      // The closer's text is shown at the end of the first line, styled like the last text element
      // before it.
      val syntheticElement = InlineCompletionVirtualLineEndingElement(pairEnclosure.text, attr)
      firstLine + syntheticElement
    }

    return MLCompletionExtractedFirstLine(
      firstLine = firstLineWithEnclosure,
      otherLines = otherLines,
      skipEnclosureOffsets = if (isPairEnclosureSkipped) emptyList() else listOf(pairOffset)
    )
  }

  /**
   * Whole elements go left while the running length stays within firstPartLength; an element
   * ending exactly on the boundary goes left entirely. With lengths 3 and 5 split at 4, the first
   * goes left and the second is cut after 1 character. Substrings that come back null are dropped.
   */
  private fun List<InlineCompletionElement>.split(firstPartLength: Int): Pair<List<InlineCompletionElement>, List<InlineCompletionElement>> {
    var passedLength = 0
    val leftPart = mutableListOf<InlineCompletionElement>()
    val rightPart = mutableListOf<InlineCompletionElement>()
    for (i in this.indices) {
      val element = this[i]
      if (passedLength + element.text.length <= firstPartLength) {
        passedLength += element.text.length
        leftPart += element
      } else {
        val lengthLeftOfSplit = firstPartLength - passedLength
        // Every element kind that can straddle the split point needs an applicable manipulator, or
        // this throws.
        val manipulator = InlineCompletionElementManipulator.getApplicable(element)!!
        leftPart.addIfNotNull(manipulator.substring(element, 0, lengthLeftOfSplit))
        rightPart.addIfNotNull(manipulator.substring(element, lengthLeftOfSplit, element.text.length))
        // Remaining text elements go after the split, everything else stays with the first part
        this.drop(i + 1).forEach { el ->
          if (el.isTextElement()) {
            rightPart += el
          } else {
            leftPart += el
          }
        }
        break
      }
    }
    return leftPart to rightPart
  }

  private fun getAttributesForLineEnding(editor: Editor, prefix: List<InlineCompletionElement>): TextAttributes {
    val defaultAttributes = {
      InlineCompletionFontUtils.attributes(editor).clone().apply { fontType = Font.PLAIN }
    }
    // Skip elements and prefixes without text fall back to the editor's inline attributes, copied
    // before the font is set to plain.
    val lastTextElement = prefix.findLast { it.isTextElement() } ?: return defaultAttributes()
    return if (lastTextElement is InlineCompletionTextElement) {
      lastTextElement.getAttributes(editor)
    } else {
      defaultAttributes()
    }
  }

  /**
   * Locates the element holding the character at offset, the first whose cumulative end exceeds
   * it: lengths 2 and 4 with offset 5 select the second. Offsets past the total length give false.
   */
  private fun List<InlineCompletionElement>.isSkipped(offset: Int): Boolean {
    var passedLength = 0
    this.forEach { element ->
      passedLength += element.text.length
      if (passedLength > offset) {
        return element is InlineCompletionSkipTextElement
      }
    }
    return false
  }

  private fun InlineCompletionElement.isTextElement() = this is InlineCompletionTextElement || this is InlineCompletionSkipTextElement

  /**
   * Only letters or digits between the request's end offset and its line end count, so trailing
   * spaces or closing brackets do not block multiline.
   */
  private suspend fun hasValuableOnTheRight(request: InlineCompletionRequest): Boolean {
    return completionPipelineReadAction(request.editor) {
      val line = request.document.getLineNumber(request.endOffset)
      val lineEndOffset = request.document.getLineEndOffset(line)
      val lineAfterCaret = request.document.getText(TextRange(request.endOffset, lineEndOffset))
      lineAfterCaret.any { it.isLetterOrDigit() }
    }
  }

}
