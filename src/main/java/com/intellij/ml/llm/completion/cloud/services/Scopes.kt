/*
 * Gives the coroutine scope for a project's cloud completion work by delegating to
 * CloudCompletionUtilsImpl.
 */
package com.intellij.ml.llm.completion.cloud.services

import com.intellij.ml.llm.completion.impl.CloudCompletionUtilsImpl
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

fun cloudCompletionProjectScope(project: Project): CoroutineScope {
  return CloudCompletionUtilsImpl.llmScope(project)
}
