package com.intellij.ml.inline.completion.go

import com.intellij.ml.inline.completion.css.utils.isOnEmptyLine
import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.features.correctness.createFileWithSuggestion
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope

/**
 * Go suggestions are checked in a copy of the file; with no Go checks of its own, it reports the
 * comments the suggestion writes.
 */
class GoSuggestionEnricher(stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(emptyList(), stringLiteralSupporter) {
  /**
   * The copy holds the suggestion without suffix, minus the characters after the caret that
   * matched enclosures already close.
   */
  override fun buildFileWithSuggestion(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String,
                                       matchedEnclosuresIndices: Set<Int>?): PsiFile =
    createFileWithSuggestion(originalFile, suggestionOffset, suggestion, matchedEnclosuresIndices)
}

/**
 * In Go a suggestion of several lines fits on a line of its own, between statements.
 */
class GoMultilineSupporter : MLCompletionMultilineSupporter {
  /**
   * A multi-line suggestion is offered only when the caret's line is blank.
   */
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean = isOnEmptyLine(document, offset)
}

/**
 * Accepting a Go suggestion adds no imports: the Go plug-in's own import fixes are left to do it.
 * [scopeProvider] gives the project's scope in which an import would run.
 */
class GoImportFixer(private val scopeProvider: (Project) -> CoroutineScope) : ImportFixer {
  /**
   * Does nothing, so accepting a Go suggestion never changes its imports.
   */
  override fun runAutoImport(file: PsiFile, editor: Editor, suggestionRange: TextRange, context: ImportFixer.ImportContext) = Unit
}
