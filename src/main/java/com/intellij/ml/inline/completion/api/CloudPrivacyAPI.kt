/*
 * Declares the privacy contract for cloud completion. It decides whether a completion request is
 * excluded or a file is ignored, and converts virtual files, PSI files and document ranges into
 * PStringEx values. It also supplies a privacy message as plain text.
 */
package com.intellij.ml.inline.completion.api

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

@Deprecated("Use CloudPrivacyImpl instead", ReplaceWith("CloudPrivacyImpl"))
interface CloudPrivacyAPI {
  fun isExcludedViaPrivacy(req: InlineCompletionRequest): Boolean

  /**
   * Callers must hold a read lock when they call isIgnored.
   */
  @RequiresReadLock
  fun isIgnored(file: VirtualFile, project: Project): Boolean
  /**
   * The three toPString overloads accept a VirtualFile, a PsiFile, or a Document together with a
   * TextRange that limits which part of the text is converted.
   */
  fun toPString(vFile: VirtualFile, project: Project): PStringEx
  fun toPString(file: PsiFile, project: Project): PStringEx
  fun toPString(document: Document, project: Project, range: TextRange): PStringEx
  fun readVirtualFile(vFile: VirtualFile, project: Project): PStringEx
  fun privacyMessage(): String

  @Deprecated("Incorrect usage of PSString in API, temporary replaced with any")
  fun toPStringUnsafe(any: Any, project: Project?, range: TextRange?): String?


  companion object {
    // DeprecationLevel.ERROR stops Kotlin callers from compiling, and any remaining call throws
    // NotImplementedError.
    @Deprecated("will be rollbacked after AIA april release", level = DeprecationLevel.ERROR)
    fun getInstance(): CloudPrivacyAPI {
      TODO("left for compatibility due to fast releases")
    }
  }
}
