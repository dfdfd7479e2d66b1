/*
 * Checks a C++ inline completion suggestion for semantic errors by asking the backend through the
 * cppFullLineModel protocol. enrich resolves the frontend document id and widens the suggestion
 * with text already typed before the caret: either the whole preprocessor directive, or the run of
 * non-whitespace characters. It then builds CheckSemanticArgs with the current line as context and
 * calls checkSemantic synchronously. The backend result becomes an Enrichment whose error ranges
 * and severities are mapped into IDE types.
 */
package com.intellij.ml.inline.completion.rider.cpp

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.CheckSemanticArgs
import com.jetbrains.rd.ide.model.CheckSemanticResult
import com.jetbrains.rd.ide.model.CppContext
import com.jetbrains.rd.ide.model.SemanticErrorSeverity
import com.jetbrains.rd.ide.model.cppFullLineModel
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.solution

class CppSuggestionEnricher : SuggestionEnricher {
    /**
     * Builds the line context for the caret: the zero-based line number and that line's text,
     * without its line separator.
     */
    private fun createContext(file: PsiFile, offset: Int) : CppContext {
        val lineNumber = file.fileDocument.getLineNumber(offset)
        val lineRange = TextRange(file.fileDocument.getLineStartOffset(lineNumber), file.fileDocument.getLineEndOffset(lineNumber))
        val lineText = file.fileDocument.getText(lineRange)
        return CppContext(lineNumber, lineText)
    }

    override fun enrich(
        editor: Editor,
        originalFile: PsiFile,
        suggestionOffset: Int,
        suggestion: String,
        suffix: String,
        sessionLogger: MLCompletionSessionEventsReporter?,
        matchedEnclosuresIndices: Set<Int>?
    ): SuggestionEnricher.Enrichment {
        val project = originalFile.project
        val fullLineModel = project.solution.cppFullLineModel
        val errors = mutableListOf<CorrectnessError>()
        // Fallback result with no errors and an empty suggestion range at the offset, returned
        // when the document or its protocol id cannot be resolved.
        val defaultEnrichment = SuggestionEnricher.Enrichment(errors, originalFile, TextRange(suggestionOffset, suggestionOffset))

        val document = FileDocumentManager.getInstance().getDocument(originalFile.virtualFile) ?: return defaultEnrichment
        val documentId = (document.getDocumentId(originalFile.project)) as? RdFrontendDocumentId ?: return defaultEnrichment

        var extraPrefix = ""
        val lineIndex = document.getLineNumber(suggestionOffset)
        val text = originalFile.text
        val s = text.substring(document.getLineStartOffset(lineIndex), document.getLineEndOffset(lineIndex))
        // On a preprocessor line the prefix runs from the '#' to the caret. For example, in
        // "#include <vec" with the caret at the end, the backend receives "#include <vec" followed
        // by the suggestion.
        if (s.trimStart().startsWith("#")) {
            val ppDirectiveIndex = text.indexOf("#", document.getLineStartOffset(lineIndex))
            // If the caret sits at or before the '#', no prefix is added.
            if (ppDirectiveIndex < suggestionOffset) {
                extraPrefix = text.substring(ppDirectiveIndex, suggestionOffset)
            }
        }
        // not preprocessor line, but line contains smth, need to extract full identifier
        else if (suggestionOffset > 0 && !text[suggestionOffset - 1].isWhitespace()) {
            // Walks back from the caret until whitespace or the start of the text. For "foo.ba|"
            // the prefix becomes "foo.ba".
            var extraPrefixOffset = suggestionOffset - 1
            while (extraPrefixOffset > 0 && !text[extraPrefixOffset - 1].isWhitespace()) extraPrefixOffset--
            extraPrefix = text.substring(extraPrefixOffset, suggestionOffset)
        }

        // The offset is moved back by the prefix length so that the sent text starts where the
        // prefix starts in the document.
        val cppFullLineContext = CheckSemanticArgs(
            documentId,
            extraPrefix + suggestion,
            suggestionOffset - extraPrefix.length,
            createContext(originalFile, suggestionOffset),
            null
        )

        // Blocks until the backend answers or the call is cancelled.
        val checkResult = fullLineModel.checkSemantic.callWithCancellation(cppFullLineContext)
        return checkResult.createCheckResult(originalFile)
    }

    /**
     * Error ranges and the suggestion range are copied from the backend as they are, with no
     * shift.
     */
    private fun CheckSemanticResult.createCheckResult(file: PsiFile) = SuggestionEnricher.Enrichment(errors.map {
        CorrectnessError(TextRange(it.range.startRange, it.range.endRange), it.severity.toIdea(), it.debugName)},
        file, TextRange(suggestionRange.startRange, suggestionRange.endRange)
    )

    /**
     * Exhaustive mapping, so adding a backend severity forces this when to be updated.
     */
    private fun SemanticErrorSeverity.toIdea(): Severity =
        when (this) {
            SemanticErrorSeverity.CRITICAL -> Severity.CRITICAL
            SemanticErrorSeverity.ACCEPTABLE -> Severity.ACCEPTABLE
        }

}
