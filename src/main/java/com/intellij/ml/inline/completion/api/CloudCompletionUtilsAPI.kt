/*
 * Declares internal access to the completion plug-in's coroutine scopes, one application-wide and
 * one per project, and to its name and colored 16-pixel logo.
 */
package com.intellij.ml.inline.completion.api

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus
import javax.swing.Icon

@Deprecated("Use CloudCompletionUtilsImpl instead", ReplaceWith("CloudCompletionUtilsImpl"))
@ApiStatus.Internal
interface CloudCompletionUtilsAPI {
  fun llmScope(): CoroutineScope

  fun llmScope(project: Project): CoroutineScope

  fun getPluginName(): String

  fun getPluginLogo16Colored(): Icon
}
