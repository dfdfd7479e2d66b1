/*
 * Runs Kotlin's before-resolve highlighting over the part of the suggestion-bearing file copy that
 * the suggestion covers. It converts each resulting highlight into a range styled with the
 * editor's current colour scheme. Element visiting happens inside the visitor's analyze callback,
 * and only the elements that the range traversal yields are visited.
 */
package com.intellij.ml.inline.completion.kotlin.correctness

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import org.jetbrains.kotlin.idea.base.highlighting.KotlinBeforeResolveHighlightingVisitor

internal class KotlinHighlightingEnricher : RawEnrichmentTool() {
  override fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange,
    sessionLogger: MLCompletionSessionEventsReporter?,
  ): List<SpecialRange> {
    val infoHolder = HighlightInfoHolder(fileWithSuggestion)
    val visitor = KotlinBeforeResolveHighlightingVisitor()
    visitor.analyze(fileWithSuggestion, true, infoHolder) {
      // Elements are visited through the callback so their highlights go into infoHolder, which is
      // read afterwards.
      SyntaxTraverser.psiTraverser(fileWithSuggestion).onRange(suggestionRange).forEach {
        visitor.visit(it)
      }
    }

    return buildList<SpecialRange> {
      for (i in 0 until infoHolder.size()) {
        val info = infoHolder.get(i)
        // getAttributes may return null, and the !! on the next line then throws, so every
        // highlight type in use needs attributes in the scheme.
        val attrs = editor.colorsScheme.getAttributes(info.type.attributesKey)
        // Offsets are positions in fileWithSuggestion, not in the original file.
        add(HighlightedRange(TextRange(info.startOffset, info.endOffset), attrs!!))
      }
    }
  }
}
