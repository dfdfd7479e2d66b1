/*
 * Decides whether a file is excluded from cloud completion for privacy. The PsiFile and
 * inline-request checks unwrap a virtual file and project and defer to the VirtualFile check, all
 * under a read lock.
 */
package com.intellij.ml.llm.completion.cloud.privacy

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.llm.completion.impl.CloudPrivacyImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

object CompletionPrivacyUtils {
  @RequiresReadLock
  fun isIgnored(file: VirtualFile, project: Project): Boolean {
    return CloudPrivacyImpl.isIgnored(file, project)
  }

  @RequiresReadLock
  fun CompletionPrivacyUtils.isIgnored(file: PsiFile): Boolean {
    return isIgnored(file.virtualFile!!, file.project)
  }

  @RequiresReadLock
  fun InlineCompletionRequest.isExcludedViaPrivacy(): Boolean {
    // Throws if the request's file has no virtual file.
    return isIgnored(this.file.virtualFile!!, this.file.project)
  }
}
