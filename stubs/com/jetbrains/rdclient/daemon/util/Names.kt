// Stand-in for the .NET IDE frontend's readable name of a document.
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager

fun Document.presentableName(): String = FileDocumentManager.getInstance().getFile(this)?.name ?: "document of ${textLength} chars"
