// Stand-in for the VCS commit message panel: the commit message editor here is the one of git's COMMIT_EDITMSG.
package com.intellij.openapi.vcs.ui

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager

class CommitMessage {
  companion object {
    @JvmStatic
    fun isCommitMessage(document: Document): Boolean = FileDocumentManager.getInstance().getFile(document)?.name == "COMMIT_EDITMSG"
  }
}
