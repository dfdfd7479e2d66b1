/*
 * Chooses the debugger completion client for requests coming from debugger expression editors.
 * isApplicable checks only the editor type. resolveClient returns XDebuggerClient, or null when
 * the inline completion profile is missing from the offered profiles.
 */
package com.intellij.ml.llm.xdebugger.completion

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.codeWithMe.ClientId
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.selection.ClientSelectionStrategy
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.openapi.application.ApplicationManager

class XDebuggerSelectionStrategy: ClientSelectionStrategy() {

  override suspend fun isApplicable(
    request: CloudCompletionRequest,
    profiles: List<LLMProfileID>
  ): Boolean {
    // Requests from any other editor type make this strategy inapplicable.
    return InlineCompletionEditorType.get(request.parameters.editor) == InlineCompletionEditorType.XDEBUGGER
  }


  // The debugger client is used only if the inline completion profile is among the available ones
  override suspend fun resolveClient(
    request: CloudCompletionRequest,
    profiles: List<LLMProfileID>
  ): XDebuggerClient? {
    val client = XDebuggerClient
    // A missing service is an error, not a null result; the message records the class loader and
    // the current client id.
    val profileService = ApplicationManager.getApplication().getService(LlmProfileService::class.java)
                         ?: throw RuntimeException("Cannot find service ${LlmProfileService::class.java.name} (classloader=${LlmProfileService::class.java.classLoader}, client=${ClientId.currentOrNull})")
    // The check uses whatever profile id the service maps to the inline prompt id. If that mapping
    // changes, the outcome changes too.
    return if (profiles.contains(profileService.getLlmProfileId(COMPLETION_INLINE_PROMPT_ID))) client
    else null
  }
}
