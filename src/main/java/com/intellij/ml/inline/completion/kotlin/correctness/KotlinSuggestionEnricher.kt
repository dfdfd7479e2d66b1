/*
 * Builds a PSI file whose text is the original with the suggestion and suffix spliced in at the
 * caret, for the four correctness tools passed to the base class. In K1 mode, non-script files
 * become a block code fragment that has the original file as context. Otherwise a contextual
 * Kotlin file is created and linked to the original. For .kts scripts, the parsed script block is
 * moved into a copy of the original file.
 */
package com.intellij.ml.inline.completion.kotlin.correctness

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginModeProvider
import org.jetbrains.kotlin.psi.KtBlockCodeFragment
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory

class KotlinSuggestionEnricher(kit: MLCompletionLanguageKit, stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(listOf(
    KotlinImportDirectiveFilteringChecker(),
    KotlinEnrichmentTool(kit),
    KotlinHighlightingEnricher(),
    KotlinGradleVersionFilteringChecker()
  ), stringLiteralSupporter) {

  /**
   * Keeps the copied original's file-level structure but swaps in the newly parsed script body.
   * Returns null when either file has no script block, and the caller then keeps the plain parsed
   * file.
   */
  private fun createCopyOfScript(originalFile: PsiFile, newFile: KtFile): KtFile? {
    val newFileCopy = originalFile.copy() as KtFile
    val copyOfOriginalBlockExpression = newFileCopy.script?.blockExpression ?: return null
    val copiedNewBlockExpression = newFile.script?.blockExpression ?: return null
    copyOfOriginalBlockExpression.replace(copiedNewBlockExpression.copy())
    return newFileCopy
  }

  @Suppress("UnstableApiUsage")
  override fun buildFileWithSuggestion(
    originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String, matchedEnclosuresIndices: Set<Int>?
  ): PsiFile {
    val originalText = originalFile.text
    // Original text after the caret skips as many characters as there are matched enclosures
    val copyText = buildString {
      append(originalText, 0, suggestionOffset)
      append(suggestion)
      append(' ')
      append(suffix)
      // For example, with suggestionOffset 10 and two matched enclosure indices, the original text
      // resumes at index 12. A null set resumes at 10.
      append(originalText, suggestionOffset + (matchedEnclosuresIndices?.size ?: 0), originalText.length)
    }
    if (KotlinPluginModeProvider.isK1Mode() && !originalFile.name.endsWith(".kts")) {
      return KtBlockCodeFragment(originalFile.project, originalFile.name, copyText, null, originalFile)
    }
    return KtPsiFactory.contextual(originalFile).createFile(originalFile.name, copyText).apply {
      this.originalFile = originalFile
      if (originalFile.name.endsWith(".kts")) {
        // The return leaves buildFileWithSuggestion with the script copy. When the copy is null,
        // apply yields the freshly parsed file instead.
        createCopyOfScript(originalFile, this)?.let { return it }
      }
    }
  }
}
