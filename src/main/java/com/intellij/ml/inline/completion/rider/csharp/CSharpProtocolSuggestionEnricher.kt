/*
 * Checks a C# inline completion suggestion for semantic errors through
 * riderFullLineCompletionModel. enrich sends the suggestion as it is, its offset, the current line
 * as context, and, in internal mode only, the whole document text. The backend result becomes an
 * Enrichment whose error ranges are made relative to the suggestion start, while the suggestion
 * range stays absolute.
 */
package com.intellij.ml.inline.completion.rider.csharp

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.util.application
import com.jetbrains.rd.ide.model.CSharpContext
import com.jetbrains.rd.ide.model.CheckSemanticArgs
import com.jetbrains.rd.ide.model.CheckSemanticResult
import com.jetbrains.rd.ide.model.SemanticErrorSeverity
import com.jetbrains.rd.ide.model.riderFullLineCompletionModel
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.solution

class CSharpProtocolSuggestionEnricher : SuggestionEnricher {
  override fun enrich(editor: Editor, originalFile: PsiFile, suggestionOffset: Int, suggestion: String,
                      suffix: String, sessionLogger: MLCompletionSessionEventsReporter?,
                      matchedEnclosuresIndices: Set<Int>?): SuggestionEnricher.Enrichment {
    val document = originalFile.fileDocument
    val project = originalFile.project

    // A missing frontend document id throws instead of returning an empty enrichment.
    val id = (document.getDocumentId(project)) as? RdFrontendDocumentId ?: error("No document for file ${originalFile.name}")
    val context = createContext(originalFile, suggestionOffset)
    // No text from before the caret is prepended, so the offset passed is the suggestion offset
    // itself.
    val args = CheckSemanticArgs(id, suggestion, suggestionOffset, context, getDiagnosticDocumentText(document))
    val checkResult = project.solution.riderFullLineCompletionModel.checkSemantic.callWithCancellation(args)
    return createCheckResult(suggestionOffset, checkResult, originalFile)
  }

  /**
   * Builds the zero-based line number and that line's text, without its line separator.
   */
  private fun createContext(file: PsiFile, offset: Int): CSharpContext {
    val lineNumber = file.fileDocument.getLineNumber(offset)
    val lineRange = TextRange(file.fileDocument.getLineStartOffset(lineNumber), file.fileDocument.getLineEndOffset(lineNumber))
    val lineText = file.fileDocument.getText(lineRange)
    return CSharpContext(lineNumber, lineText)
  }

  /**
   * Error ranges are shifted by the suggestion start: an error at 120..125 with the suggestion at
   * 100 becomes 20..25.
   */
  private fun createCheckResult(suggestionStartOffset: Int, result: CheckSemanticResult, file: PsiFile): SuggestionEnricher.Enrichment {
    return SuggestionEnricher.Enrichment(result.errors.map {
      CorrectnessError(TextRange(it.range.startRange, it.range.endRange)
        .getRelativeRange(suggestionStartOffset), it.severity.toIdea(), it.debugName)
    },
                                         file,
                                         TextRange(result.suggestionRange.startRange,
                                                   result.suggestionRange.endRange))
  }

  /**
   * Subtracts the offset from both ends of the range.
   */
  private fun TextRange.getRelativeRange(offset: Int) = this.shiftLeft(offset)

  // The whole document text is only sent along in internal mode
  private fun getDiagnosticDocumentText(document: Document): String? {
    // Outside internal mode the args carry null instead of the document text.
    if (!application.isInternal) return null
    return document.text
  }

  /**
   * Exhaustive mapping, so adding a backend severity forces this when to be updated.
   */
  private fun SemanticErrorSeverity.toIdea(): Severity =
    when (this) {
      SemanticErrorSeverity.CRITICAL -> Severity.CRITICAL
      SemanticErrorSeverity.ACCEPTABLE -> Severity.ACCEPTABLE
    }

}
