// Stand-in for the .NET IDE frontend's document and editor ids sent to the backend.
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.RdDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.TextControlId

/** The id of a document of a file; a document without a file has none. */
fun Document.getDocumentId(project: Project): RdDocumentId? =
  FileDocumentManager.getInstance().getFile(this)?.let { RdFrontendDocumentId(it.path) }

val Editor.textControlId: TextControlId?
  get() = (project?.let { document.getDocumentId(it) })?.let { TextControlId(it, 0) }
