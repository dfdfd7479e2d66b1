/*
 * Implements the cloud privacy API by handing checks to the privacy helpers and wrapping
 * privacy-safe text, paths and document ranges into PString values. File and PsiFile paths go
 * through one shared helper that makes them relative to the project base directory.
 */
package com.intellij.ml.llm.completion.impl

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.inline.completion.api.CloudPrivacyAPI
import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.llm.completion.cloud.privacy.CompletionPrivacyUtils
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.isAiIgnoreBlocked
import com.intellij.ml.llm.privacy.extensions.getPrivacySafe
import com.intellij.ml.llm.privacy.extensions.privacySafe
import com.intellij.ml.llm.privacy.fileContentReaders.ContentsRedactor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.nio.file.Paths
import org.jetbrains.annotations.ApiStatus

@Deprecated(message = "Use API from AIA directly")
@ApiStatus.ScheduledForRemoval
object CloudPrivacyImpl : CloudPrivacyAPI {
  override fun isExcludedViaPrivacy(req: InlineCompletionRequest): Boolean {
    return with(CompletionPrivacyUtils) { req.isExcludedViaPrivacy() }
  }

  /**
   * Callers must hold a read lock, as the annotation requires, before asking whether AI ignore
   * rules block the file.
   */
  @RequiresReadLock
  override fun isIgnored(file: VirtualFile, project: Project): Boolean {
    return project.isAiIgnoreBlocked(file)
  }

  override fun readVirtualFile(vFile: VirtualFile, project: Project): PStringEx {
    return PString(vFile.privacySafe(project).readText().unwrap())
  }

  override fun toPStringUnsafe(any: Any, project: Project?, range: TextRange?): String? {
    return null
  }

  override fun toPString(vFile: VirtualFile, project: Project): PStringEx {
    return  vFile.getPrivacySafe().path.removeProjectBasePath(project).let {
      PString(it.unwrap())
    }
  }

  override fun toPString(file: PsiFile, project: Project): PStringEx {
    // The !! requires a PsiFile backed by a VirtualFile; a file without one throws a
    // NullPointerException here.
    return  file.virtualFile!!.getPrivacySafe().path.removeProjectBasePath(project).let {
      PString(it.unwrap())
    }
  }

  /**
   * Example: a base path of C:\proj is normalized to C:/proj, so C:/proj/src/A.kt becomes
   * src/A.kt; with no base path, only a leading slash is stripped.
   */
  private fun PSString.removeProjectBasePath(project: Project): PSString {
    val projectPath = project.basePath?.let { Paths.get(it).normalize().toString().replace('\\', '/') } ?: "/"
    return this.removePrefix(projectPath).removePrefix("/")
  }

  /**
   * Only the requested range of the privacy-safe document text is read, not the whole document.
   */
  override fun toPString(document: Document, project: Project, range: TextRange): PStringEx {
    return PString(document.privacySafe(project).getText(range).unwrap())
  }

  override fun privacyMessage(): String {
    return ContentsRedactor.PRIVACY_MESSAGE.unwrap()
  }

}
