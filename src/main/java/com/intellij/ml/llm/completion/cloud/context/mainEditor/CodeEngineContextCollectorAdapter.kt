/*
 * Turns a code-engine context collection strategy into this package's ContextCollector flow.
 * collect builds a strategy for the request, resolves the request's file to a virtual path, runs
 * the strategy at the caret offset under the language's timeout, and maps each result into a
 * ContextItem with a project-relative path. When the file cannot be resolved, nothing is
 * collected.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import com.intellij.ml.llm.codeEngine.IJVirtualPath
import com.intellij.ml.llm.codeEngine.toVirtualPath
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.projectFilePath
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

abstract class CodeEngineContextCollectorAdapter : ContextCollector {
  abstract suspend fun createStrategy(request: CloudCompletionRequest): ContextCollectionStrategy<IJVirtualPath>

  private fun getVirtualPath(request: CloudCompletionRequest): IJVirtualPath? {
    // runCatching turns any failure while reading the virtual file into null, so collect returns
    // an empty flow instead of throwing.
    val file = runCatching { request.parameters.file.virtualFile }.getOrNull()
    return file?.toVirtualPath()
  }

  override suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem> {
    val strategy = createStrategy(request)
    val virtualPath = getVirtualPath(request) ?: return emptyFlow()
    val offset = request.parameters.offset

    val timeout = request.languageKit.languageSettings.contextCollectionTimeout
    // The size is left unbounded, so only the timeout limits how much the strategy collects.
    val maxContextSize = Int.MAX_VALUE
    return strategy.collectContext(virtualPath, offset, maxContextSize, timeout)
      .asFlow()
      .map { ContextItem(it.origin, it.type.name, projectFilePath(it.path, request.project), it.content) }
  }

  /**
   * Real paths use the shared projectFilePath extension, while Ephemeral paths only have the
   * project base path stripped from their text.
   */
  fun projectFilePath(path: IJVirtualPath, project: Project): String {
    val filePath =
      when (path) {
        is IJVirtualPath.Real -> path.value.projectFilePath(project).string
        is IJVirtualPath.Ephemeral -> path.value.removeProjectBasePath(project)
      }
    return filePath
  }

  // strips the normalized project base path and the leading separator from the path text
  private fun Path.removeProjectBasePath(project: Project): String {
    // Without a base path the prefix is just the separator. Example: base /home/p and path
    // /home/p/src/A.kt give src/A.kt.
    val projectPath = project.basePath?.let { Paths.get(it).normalize().toString() } ?: File.separator
    return toString().removePrefix(projectPath).removePrefix(File.separator)
  }
}
