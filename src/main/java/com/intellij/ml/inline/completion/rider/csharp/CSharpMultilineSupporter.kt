/*
 * Decides whether a multi-line inline suggestion fits at an offset in a C# document. Instead of
 * deciding locally, it sends the document's protocol id, the element's text range and the offset
 * to the backend and returns the backend's boolean answer.
 */
package com.intellij.ml.inline.completion.rider.csharp

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.jetbrains.rd.ide.model.IsInlineMultilineSuitableArgs
import com.jetbrains.rd.ide.model.riderFullLineCompletionModel
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.daemon.util.presentableName
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.util.idea.toRdTextRange
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.solution

class CSharpMultilineSupporter : MLCompletionMultilineSupporter {
    override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
        val project = element.project
        // Throws when the document has no frontend document id, so callers never receive a default
        // answer.
        val id = (document.getDocumentId(project)) as? RdFrontendDocumentId ?: error("No document for ${document.presentableName()}")
        // The element range is converted to the protocol's range type, and the call blocks until
        // the backend answers or the call is cancelled.
        return project.solution.riderFullLineCompletionModel.isMultilineSuitable.callWithCancellation(IsInlineMultilineSuitableArgs(
            id, element.textRange.toRdTextRange(), offset
        ))
    }
}
