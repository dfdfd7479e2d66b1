/*
 * Collects name highlighting for the part of a file that lies in the suggestion range and returns
 * it as ranges with text attributes. run builds a holder tied to the editor's colour scheme.
 * HighlightNamesUtil then drives a visitor over the elements from findTargetElements, trimmed to
 * the range. Each collected highlight becomes a HighlightedRange, using its forced attributes if
 * set, otherwise the global scheme's attributes for its type. Any failure other than cancellation
 * is logged and yields an empty list.
 */
package com.intellij.ml.inline.completion.java.features.correctness

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.codeInsight.daemon.impl.analysis.HighlightNamesUtil
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesScheme
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser

class JavaNamesHighlighterEnricher : RawEnrichmentTool() {
  companion object {
    @JvmStatic
    val logger: Logger = thisLogger()
  }

  override fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange,
    sessionLogger: MLCompletionSessionEventsReporter?
  ): List<SpecialRange> {
    // Resolve colors against the editor's scheme rather than the global one
    val highlightInfoHolder = object : HighlightInfoHolder(fileWithSuggestion) {
      override fun getColorsScheme(): TextAttributesScheme = editor.colorsScheme
    }
    // Cancellation is rethrown before the general handler so the platform can abort the run;
    // otherwise it would be swallowed and logged as an error.
    try {
      HighlightNamesUtil.highlight(fileWithSuggestion, highlightInfoHolder) { visitor ->
        findTargetElements(fileWithSuggestion, suggestionRange)
          .flatMap { element -> SyntaxTraverser.psiTraverser(element).onRange(suggestionRange).toList() }
          .forEach { it.accept(visitor) }
      }
    } catch (e: ProcessCanceledException) {
      throw e
    } catch (e: Exception) {
      logger.error(e)
      return emptyList()
    }

    val result = mutableListOf<HighlightedRange>()
    val globalScheme = EditorColorsManager.getInstance().globalScheme
    if (highlightInfoHolder.size() == 0) {
      return emptyList()
    }
    // Each highlight's offsets come from highlighting fileWithSuggestion, so they are positions in
    // that file rather than in the suggestion string.
    for (i in 0 until highlightInfoHolder.size()) {
      val highlightInfo = highlightInfoHolder[i]
      val forcedAttributes = highlightInfo.forcedTextAttributes
      val highlightedRange =  if (forcedAttributes != null) {
        HighlightedRange(
          highlightInfo.let { TextRange(it.startOffset, it.endOffset) },
          forcedAttributes
        )
      }
      else {
        // Without forced attributes, the colour comes from the global scheme by the highlight
        // type's key, not from the editor scheme the holder was given.
        val key = highlightInfo.type.attributesKey
        HighlightedRange(
          highlightInfo.let { TextRange(it.startOffset, it.endOffset) },
          globalScheme.getAttributes(key)
        )
      }
      result.add(highlightedRange)
    }

    return result;
  }
}
