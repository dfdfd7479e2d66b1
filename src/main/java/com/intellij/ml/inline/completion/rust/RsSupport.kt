package com.intellij.ml.inline.completion.rust

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.features.correctness.createFileWithSuggestion
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * The kit of Rust, whichever completion it serves.
 */
interface RsMLCompletionLanguageKit : MLCompletionLanguageKit

/**
 * Rust brackets; only `"` is a quote, since `'` also starts a lifetime.
 */
object RsEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  /**
   * With `'` left out, a lifetime such as `'a` is never taken for an unclosed quote.
   */
  override val definition: MLCompletionEnclosuresDefinition =
    MLCompletionEnclosuresDefinition(openToClose = mapOf('(' to ')', '[' to ']', '{' to '}'), quotes = setOf('"'))
}

/**
 * Accepting a Rust suggestion adds no `use` items: the Rust plug-in's own import fixes are left to do it.
 */
object RsImportFixer : ImportFixer {
  /**
   * Does nothing for any file, range or context.
   */
  override fun runAutoImport(file: PsiFile, editor: Editor, suggestionRange: TextRange, context: ImportFixer.ImportContext) = Unit
}

/**
 * Rust string literals, with the platform's comment detection.
 */
object RsStringLiteralSupporter : MLCompletionStringLiteralSupporter()

/**
 * A Rust suggestion of several lines fits where the rest of the line is blank and the line before
 * the caret leaves no bracket of [definition] open.
 */
class RsMultilineSupporter(private val definition: MLCompletionEnclosuresDefinition) : MLCompletionMultilineSupporter {
  /**
   * The element is not read; only the caret's line decides.
   */
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
    val line = document.getLineNumber(offset)
    // Anything but whitespace after the caret rules out several lines.
    if (document.getText(TextRange(offset, document.getLineEndOffset(line))).isNotBlank()) return false
    var depth = 0
    for (c in document.getText(TextRange(document.getLineStartOffset(line), offset))) {
      // A closing bracket with no open one before it is ignored, so depth never drops below zero:
      // "})(" ends at 1.
      if (definition.isOpenBracket(c)) depth++ else if (definition.isCloseBracket(c) && depth > 0) depth--
    }
    // "let x = foo(" leaves depth 1 and is refused; "}" or "a(b)" leave 0 and fit.
    return depth == 0
  }
}

/**
 * Rust suggestions are checked in a copy of the file; with no Rust checks of its own, it reports the
 * comments the suggestion writes.
 */
class RsSuggestionEnricher(private val kit: RsMLCompletionLanguageKit, stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(emptyList(), stringLiteralSupporter) {
  /**
   * The suffix is not passed on; the copy gets the offset, the suggestion and the matched
   * enclosure indices only.
   */
  override fun buildFileWithSuggestion(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String,
                                       matchedEnclosuresIndices: Set<Int>?): PsiFile =
    createFileWithSuggestion(originalFile, suggestionOffset, suggestion, matchedEnclosuresIndices)
}
