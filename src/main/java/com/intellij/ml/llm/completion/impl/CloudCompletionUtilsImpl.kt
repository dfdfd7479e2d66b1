/*
 * Exposes the assistant's coroutine scopes and branding through the completion utilities API. Each
 * call goes straight to AIAssistantServiceScope or AIAssistantBranding, and this object keeps no
 * state of its own.
 */
package com.intellij.ml.llm.completion.impl

import com.intellij.ml.inline.completion.api.CloudCompletionUtilsAPI
import com.intellij.ml.llm.core.AIAssistantBranding
import com.intellij.ml.llm.core.chat.services.AIAssistantServiceScope
import com.intellij.openapi.project.Project
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use API from AIA directly")
@ApiStatus.ScheduledForRemoval
object CloudCompletionUtilsImpl : CloudCompletionUtilsAPI {
  override fun llmScope(): CoroutineScope = AIAssistantServiceScope.getScope()

  /**
   * Returns a scope tied to the given project, unlike the overload above, which takes no project.
   */
  override fun llmScope(project: Project): CoroutineScope = AIAssistantServiceScope.getScope(project)

  override fun getPluginName(): String = AIAssistantBranding.name

  override fun getPluginLogo16Colored(): Icon = AIAssistantBranding.Logo16Colored
}
