package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * The editor text around the caret, lexed with the language kit's enclosure lexer, that proposals are matched against.
 * Offsets of lexemes before the caret are document offsets; those after it and in proposals are relative to the caret.
 */
class MLCompletionProposalsContext private constructor(
  internal val kit: MLCompletionLanguageKit,
  val editor: Editor,
  val offset: Int,
  val file: PsiFile,
) {
  val document: Document = editor.document

  /** The line of the caret. */
  val lineRange: TextRange = document.getLineNumber(offset).let { TextRange(document.getLineStartOffset(it), document.getLineEndOffset(it)) }

  /**
   * Empty when the caret is at the start of its line.
   */
  val lineBeforeOffset: String = document.charsSequence.subSequence(lineRange.startOffset, offset).toString()

  /**
   * Its summarized context carries what is still open at the caret, such as a quote, into the
   * lexing of proposals and of the text after the caret.
   */
  val lexedBeforeOffset: MLCompletionLexer.LexingResult = kit.enclosures.lexer.accept(document.charsSequence, endOffset = offset)

  val lexemesBeforeOffset: List<MLCompletionLexeme> get() = lexedBeforeOffset.lexemes

  /**
   * Must stay below lexedBeforeOffset: the AfterOffset constructor reads it, and properties
   * initialize in declaration order.
   */
  val afterOffset: AfterOffset = AfterOffset(document.charsSequence.subSequence(offset, document.textLength).toString())

  /** The quote that is open on the caret's line before the caret, if any. */
  val lineSurroundingOpenQuote: Quote? =
    lexemesBeforeOffset.enclosures().filter { it.offset >= lineRange.startOffset }
      .findBalanceBreakAware(kit.enclosures.definition)
      .lastOrNull { it is EnclosureLexeme.StringMarker.Open }?.let { Quote(it.text) }

  /** Lexes the proposal as text that follows the text before the caret. */
  fun lexemesOf(proposal: MLCompletionProposal): List<MLCompletionLexeme> =
    kit.enclosures.lexer.accept(proposal.suggestion, lexedBeforeOffset.summarizedContext).lexemes

  inner class AfterOffset(val text: String) {
    /**
     * Lexed with the same context as proposals, so a quote opened before the caret affects both
     * the same way.
     */
    val lexemes: List<MLCompletionLexeme> = kit.enclosures.lexer.accept(text, lexedBeforeOffset.summarizedContext).lexemes

    /** Offsets of the enclosures after the caret that are paired with another one after the caret. */
    val alreadyPairedBracketsOffsets: Set<Int> = lexemes.enclosures().let { enclosures ->
      enclosures.findPairIndices(kit.enclosures.definition).withIndex().filter { it.value != null }.map { enclosures[it.index].offset }.toSet()
    }
  }

  companion object {
    /**
     * Building the context reads and lexes the document, so a read lock is required; the private
     * constructor sends all creation through here.
     */
    @RequiresReadLock
    internal operator fun invoke(kit: MLCompletionLanguageKit, editor: Editor, offset: Int, file: PsiFile): MLCompletionProposalsContext =
      MLCompletionProposalsContext(kit, editor, offset, file)
  }
}
