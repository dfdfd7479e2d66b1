/*
 * Checks a suggestion inserted into a copy of a Kotlin file. run collects the PSI elements of the
 * suggestion's range and passes them, an error set and this tool to
 * FindErrorsByKotlinDiagnosticsAction, whose invocation fills that set. findErrorsForElement keeps
 * a given element's error-level diagnostics and turns each into a CorrectnessError placed in the
 * suggestion text, graded by whether an import can fix it.
 */
package com.intellij.ml.inline.completion.kotlin.correctness

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import org.jetbrains.kotlin.analysis.api.diagnostics.KaDiagnosticWithPsi
import org.jetbrains.kotlin.analysis.api.diagnostics.KaSeverity
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile

/**
 * Reports the compiler errors of the Kotlin analysis on the elements of the suggestion. An
 * unresolved reference is acceptable when the [kit] has an import fixer that can add the import.
 */
class KotlinEnrichmentTool(private val kit: MLCompletionLanguageKit) : RawEnrichmentTool() {
  override fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange,
    sessionLogger: MLCompletionSessionEventsReporter?,
  ): List<SpecialRange> {
    // A file of another language yields no errors instead of failing.
    val newKtFile = fileWithSuggestion as? KtFile ?: return emptyList()
    val originalKtFile = originalFile as? KtFile ?: return emptyList()
    val elements = SyntaxTraverser.psiTraverser(newKtFile).onRange(suggestionRange).toList()
    // Insertion-ordered set: an error added twice, by its equals, is kept once in first-found
    // order.
    val errors = linkedSetOf<CorrectnessError>()
    FindErrorsByKotlinDiagnosticsAction(newKtFile, newKtFile, elements, errors, this, suggestionRange, suggestionOffset, suggestion,
                                        originalKtFile).invoke()
    return errors.toList()
  }

  /**
   * The errors that [diagnostics] report on [element] itself, placed in the suggestion.
   */
  fun findErrorsForElement(
    element: KtElement,
    textRange: TextRange,
    offset: Int,
    suggestion: String,
    diagnostics: Collection<KaDiagnosticWithPsi<*>>,
    originalKtFile: KtFile,
  ): List<CorrectnessError> {
    // An element outside the suggestion range gives no errors, whatever the diagnostics hold.
    if (!element.textRange.intersects(textRange)) return emptyList()
    // Only diagnostics whose psi is this exact element and whose severity is ERROR count; warnings
    // and diagnostics on other elements are dropped here.
    return diagnostics.filter { it.psi == element && it.severity == KaSeverity.ERROR }.mapNotNull { diagnostic ->
      val location = getLocationInSuggestion(element.textRange, offset, suggestion) ?: return@mapNotNull null
      // Example: UNRESOLVED_REFERENCE with an import fixer that is not EMPTY becomes ACCEPTABLE.
      // The same name with ImportFixer.EMPTY, or any other factory name, becomes CRITICAL. EMPTY
      // is compared by identity.
      val fixable = diagnostic.factoryName == "UNRESOLVED_REFERENCE" && kit.importFixer !== ImportFixer.EMPTY
      CorrectnessError(location, if (fixable) Severity.ACCEPTABLE else Severity.CRITICAL, diagnostic.factoryName)
    }
  }
}
