package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser

/**
 * Marks the comments that the suggestion writes, so they are shown in the comment colors of the
 * editor; the language's [stringLiteralSupporter] tells what a comment is.
 */
class CommentEnrichmentTool(private val stringLiteralSupporter: MLCompletionStringLiteralSupporter) : RawEnrichmentTool() {
  /**
   * Comment parts outside the suggestion are cut off and empty overlaps dropped, so only text the
   * suggestion writes is colored. Ranges stay absolute in the file with the suggestion.
   */
  override fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange,
    sessionLogger: MLCompletionSessionEventsReporter?,
  ): List<SpecialRange> {
    // All comments get the line-comment colors; a scheme without them means nothing is marked.
    val attributes = editor.colorsScheme.getAttributes(DefaultLanguageHighlighterColors.LINE_COMMENT) ?: return emptyList()
    // Outermost comment elements only, so the ranges come in order and do not overlap.
    return SyntaxTraverser.psiTraverser(fileWithSuggestion).onRange(suggestionRange)
      .filter { stringLiteralSupporter.isCommentElement(it) && it.parent?.let(stringLiteralSupporter::isCommentElement) != true }
      .mapNotNull { comment -> comment.textRange.intersection(suggestionRange)?.takeUnless { it.isEmpty } }
      .map { CommentRange(it, attributes) }
      .toList()
  }
}
