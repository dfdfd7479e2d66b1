/*
 * Gathers the contents of recently visited project files as completion context. It reads the
 * back-navigation history under a read action, keeps only fresh, small, in-project, non-ignored
 * files other than the one being completed, removes duplicates by path, reads each through the
 * privacy layer, and keeps the first five readable ones. The whole step is bounded by a short
 * timeout, and an empty flow is returned if it runs out.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.privacy.CompletionPrivacyUtils
import com.intellij.ml.llm.completion.cloud.projectFilePath
import com.intellij.ml.llm.completion.impl.CloudPrivacyImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.roots.ProjectFileIndex

import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

object RecentlyViewedContextCollector : ContextCollector {
  override val id: String
    get() = "RecentlyViewedContextCollector"
  override val maxFiles = 5
  /**
   * Files over this many bytes are skipped before their content is read.
   */
  private const val MAX_FILE_SIZE = 50 * 1024 // 50Kb
  internal val HISTORY_TIME_LIMIT = 30.minutes // 30 min

  private const val FILES_TO_TAKE = 5
  /**
   * Budget for the whole history scan; past it the request gets no recent-file context at all.
   */
  private val TIMEOUT = 50.toDuration(DurationUnit.MILLISECONDS)

  override suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem> {
    // Null from the timeout is mapped to an empty flow below, so callers never see a partial list.
    return withTimeoutOrNull(TIMEOUT) {
      readAction {
        val projectFileIndex = ProjectFileIndex.getInstance(request.project)
        // Sorting newest first makes both de-duplication and the final take keep the most recent
        // visits.
        return@readAction IdeDocumentHistory.getInstance(request.project).backPlaces
          .sortedByDescending { it.timeStamp }
          .mapNotNull {
            val ctxFile = it.file
            val fileTimeStamp = it.timeStamp.toDuration(DurationUnit.MILLISECONDS)
            val nowTimeStamp = System.currentTimeMillis().toDuration(DurationUnit.MILLISECONDS)
            // A place visited 20 minutes ago passes; one from 31 minutes ago is dropped.
            val isInHistory = nowTimeStamp - fileTimeStamp <= HISTORY_TIME_LIMIT

            when {
              !isInHistory -> null
              // The file being completed is excluded, since its text is already in the request.
              projectFilePath(ctxFile, request.project) == projectFilePath(request.parameters.file) -> null
              ctxFile.length > MAX_FILE_SIZE -> null
              !projectFileIndex.isInContent(ctxFile) -> null
              CompletionPrivacyUtils.isIgnored(ctxFile, request.project) -> null
              else -> ctxFile
            }
          }
          .distinctBy { it.path }
          .mapNotNull { file ->
            CloudPrivacyImpl.readVirtualFile(file, request.project).let {
              // A file whose read returns the privacy message is dropped, so the final take counts
              // only files with real content.
              if (it.string == CloudPrivacyImpl.privacyMessage()) null
              else ContextItem(
                "Recent",
                "File",
                projectFilePath(file, request.project).string,
                it.string
              )
            }
          }
          .take(FILES_TO_TAKE)
      }.asFlow()
    } ?: emptyFlow()
  }
}
