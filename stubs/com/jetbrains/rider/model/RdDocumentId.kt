// Stand-in for the .NET IDE backend protocol's ids: documents, text controls and text ranges as the backend sees them.
package com.jetbrains.rider.model

abstract class RdDocumentId

/** A document opened on the frontend, by its file path. */
data class RdFrontendDocumentId(val path: String) : RdDocumentId()

/** An editor of a document on the frontend. */
data class TextControlId(val documentId: RdDocumentId, val editorIndex: Int)

data class RdTextRange(val startOffset: Int, val endOffset: Int)
