/*
 * Collects Kotlin diagnostics for a file and asks the enrichment tool to turn them into
 * correctness errors for each given element. The Kotlin Analysis API session is bracketed by the
 * provider's enter and leave hooks, as in AnalyzeCopyAction. The only output is the mutation of
 * allErrors, a set owned by the caller, so results accumulate across calls.
 */
package com.intellij.ml.inline.completion.kotlin.correctness

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.analysis.api.components.KaDiagnosticCheckerFilter
import org.jetbrains.kotlin.analysis.api.session.KaSessionProvider
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile

internal class FindErrorsByKotlinDiagnosticsAction(
  private val containingFile: KtFile,
  private val newKtFile: KtFile,
  private val elements: List<PsiElement>,
  private val allErrors: MutableSet<CorrectnessError>,
  private val tool: KotlinEnrichmentTool,
  private val textRange: TextRange,
  private val offset: Int,
  private val suggestion: String,
  private val originalKtFile: KtFile,
) : () -> Unit {
  override fun invoke() {
    val provider = KaSessionProvider.getInstance(containingFile.project)
    val session = provider.getAnalysisSession(containingFile)

    provider.beforeEnteringAnalysis(session, containingFile)

    try {
      // A fresh lock object; no other thread contends for it.
      synchronized(Any()) {
        with(session) {
          // Diagnostics come from newKtFile, while the session is opened for containingFile. They
          // are collected once per invocation and shared by all elements.
          val allDiagnostics =
            newKtFile.collectDiagnostics(KaDiagnosticCheckerFilter.ONLY_COMMON_CHECKERS)
          for (element in elements) {
            // Elements that are not KtElement are skipped silently.
            if (element !is KtElement) continue
            // Because allErrors is a set, equal errors reported for different elements are stored
            // once.
            allErrors.addAll(
              tool.findErrorsForElement(element, textRange, offset, suggestion, allDiagnostics, originalKtFile)
            )
          }
        }
      }
    }
    catch (e: Throwable) {
      provider.handleAnalysisException(e, session, containingFile)
    }
    finally {
      provider.afterLeavingAnalysis(session, containingFile)
    }
  }
}
