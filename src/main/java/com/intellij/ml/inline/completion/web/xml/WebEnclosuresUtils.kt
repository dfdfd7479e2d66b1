/*
 * Works out which closing tags should follow a suggestion in XML-like markup. The PSI is checked
 * first to see whether the tag at the caret is already closed. Otherwise the line before the caret
 * plus the suggestion is lexed, and each tag still open is turned into a closing suffix whose
 * range is moved into suggestion coordinates.
 */
package com.intellij.ml.inline.completion.web.xml

import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.DefaultRoleFinder
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.parents
import com.intellij.psi.util.startOffset
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTokenType
import java.util.LinkedList
import kotlin.math.max

fun getMissingClosingTags(
  proposalsContext: MLCompletionProposalsContext,
  proposal: RawMLCompletionProposal,
  lexer: Lexer,
  tagNameTokenType: IElementType,
  optionallyClosedTags: Set<String>,
): List<MLCompletionProposalSuffix.ClosingComponent.Contained> {
  val tag = findClosestTagOnSameLine(proposalsContext.file, proposalsContext.document, proposalsContext.offset)
  if (tag != null && tag.isTagClosed()) {
    return emptyList()
  }

  // tags only on line
  val line = proposalsContext.lineBeforeOffset + proposal.suggestion
  val shiftBy = proposalsContext.lineBeforeOffset.length

  // Example: before the caret is "<di" and the suggestion is "v>". The tag range 0..5 shifts by 3
  // to 0..2 and its '>' end moves from 5 to 2. A tag lying wholly before the caret shifts to an
  // empty range and is dropped.
  val shiftedTags = getOpenedNonClosedTags(line, lexer, tagNameTokenType, optionallyClosedTags)
    .mapNotNull {
      val shiftedRange = it.range.shiftLeftSafely(shiftBy) ?: return@mapNotNull null
      it.copy(range = shiftedRange, closingAngleBracketOffset = it.closingAngleBracketOffset - shiftBy)
    }

  // Each kept tag yields "</name>", anchored to the opening tag's range within the suggestion.
  return shiftedTags.filter {
    it.closingAngleBracketOffset >= 0
  }.map {
    MLCompletionProposalSuffix.ClosingComponent.Other("</${it.name}>", it.range, withAuthorSpace = false)
  }
}


/**
 * Lexes the line and returns the tags that are opened but not closed in it.
 * Works on incomplete markup like "<div" where no PSI element exists for the tag.
 */
private fun getOpenedNonClosedTags(
  line: String,
  lexer: Lexer,
  tagNameToken: IElementType,
  optionallyClosedTags: Set<String>,
): List<XmlOpenedTag> {
  lexer.start(line)

  // Tags opened so far, innermost last.
  val stack = LinkedList<XmlOpenedTag>()

  while (lexer.tokenType != null) {
    when (lexer.tokenType) {
      XmlTokenType.XML_START_TAG_START -> {

        val tagStart = lexer.tokenStart
        lexer.advance()

        if (lexer.tokenType == tagNameToken) {
          val tagName = lexer.tokenText

          lexer.advanceUntil {
            tokenType == XmlTokenType.XML_TAG_END
            || tokenType == XmlTokenType.XML_EMPTY_ELEMENT_END
          }

          // A tag is pushed only when it ends in a plain '>'. Self-closing '/>' tags and tags cut
          // off by the end of the input are skipped.
          if (lexer.tokenType == XmlTokenType.XML_TAG_END && lexer.tokenEnd > 0) {
            val tagRange = TextRange(tagStart, lexer.tokenEnd)
            stack.add(XmlOpenedTag(tagName, tagRange, lexer.tokenEnd))
          }
        }

      }

      XmlTokenType.XML_END_TAG_START -> {
        lexer.advance()

        if (lexer.tokenType == tagNameToken) {
          val closeTagName = lexer.tokenText

          // Pops optionally closed tags above the match. With "li" optional, "<ul><li></ul>" pops
          // li here and ul below.
          while (!stack.isEmpty()) {
            val lastOpenTagName = stack.peekLast().name
            if (lastOpenTagName == closeTagName) {
              break // stack: ..., a, b, <match>
            }
            if (optionallyClosedTags.contains(lastOpenTagName)) {
              stack.pollLast() // stack: <a>, <b>, </a> -- <b> is optional, remove
            }
            else {
              break
            }
          }

          // An end tag that matches nothing on top, as in "<a><b></c>", discards every tag opened
          // before it.
          if (!stack.isEmpty()) {
            if (stack.peekLast().name != closeTagName) {
              // tag doesn't have an opening tag
              stack.clear()
            }
            else {
              stack.pollLast()
            }
          }

          // advance to tag end
          lexer.advanceUntil { tokenType == XmlTokenType.XML_TAG_END }
        }
      }
    }

    // Steps past the token each branch stopped on, such as the tag's '>'.
    lexer.advance()
  }


  // Optionally closed tags that are still open are never reported.
  return stack.filter {
    !optionallyClosedTags.contains(it.name) // exclude optionally closed tags
  }
}

private val closingXmlTagRoleFinder = DefaultRoleFinder(
  XmlTokenType.XML_END_TAG_START,
  XmlTokenType.XML_EMPTY_ELEMENT_END,
)

/**
 * Takes the innermost XmlTag around the element at offset, counting the element itself. It is
 * returned only if it starts on the same document line as offset.
 */
fun findClosestTagOnSameLine(file: PsiFile, document: Document, offset: Int): XmlTag? {
  val element = file.findElementAt(offset)
  val tag = element?.parents(true)?.filterIsInstance<XmlTag>()?.firstOrNull() ?: return null
  val candidateLine = document.getLineNumber(tag.startOffset)
  val currentLine = document.getLineNumber(offset)
  return if (candidateLine == currentLine) tag else null
}

/**
 * True when the tag node has a child token that is either an end-tag start '</' or an
 * empty-element end '/>'.
 */
fun XmlTag.isTagClosed(): Boolean {
  return closingXmlTagRoleFinder.findChild(node) != null
}

/**
 * Always advances at least once, and stops at the end of input even if the predicate never holds.
 */
private inline fun Lexer.advanceUntil(predicate: Lexer.() -> Boolean) {
  do {
    advance()
  } while (tokenType != null && !predicate())
}

// Offsets are clamped at zero; a range that becomes empty yields null
private fun TextRange.shiftLeftSafely(length: Int): TextRange? {
  val range = TextRange(max(startOffset - length, 0), max(endOffset - length, 0))
  return if (range.isEmpty) null else range
}
