/*
 * Checks the order in which the model client is chosen for a Python caret request. A forced model
 * in the registry wins first, then the code model task, then the fast task, then the client of the
 * first completion profile, and otherwise nothing. Each step removes the option the previous step
 * used, and the finally block restores the registry and the profile service.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskDescriptor
import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.ModelClients
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ModelClientSelectorTest {
  private val editor = cloudEditor("x = 1\n<caret>", "select.py")

  /**
   * Builds a direct-call inline request at the editor's caret, wraps it as a cloud request and
   * returns the selected client's name, or null when no client is chosen.
   */
  private fun selected(): String? = runBlocking {
    val inline = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest()!!
    ModelClientSelector.select(CloudCompletionRequest.of(inline)!!)?.name
  }

  @Test
  fun `strategies are asked in order - forced model, code model, fast task, the first profile's client`() {
    val profiles = service<LlmProfileService>()
    val tasks = profiles.availableTasks
    val forced = Registry.get("completion.cloud.forceModelSelection")
    // The client list and one selection run before any registry or profile change is made.
    ModelClients.getClients()
    selected()
    try {
      forced.setValue("openai")
      assertEquals("OpenAI", selected())
      forced.resetToDefault()
      assertEquals("Mellum", selected())
      // Removing the Mellum task from the available tasks leaves the fast task as the next choice.
      profiles.availableTasks = tasks.filter { it.name != CodeCompleteMellumTaskDescriptor.name }
      assertEquals("Generic Fast", selected())
      profiles.availableTasks = emptyList()
      // With no tasks left, the client comes from the first listed profile, so "mistral" is chosen
      // over "openai".
      profiles.completionProfiles = listOf(LLMProfileID("mistral"), LLMProfileID("openai"))
      assertEquals("Mistral", selected())
      profiles.completionProfiles = emptyList()
      // With no tasks and no profiles, no client is selected.
      assertNull(selected())
    }
    finally {
      forced.resetToDefault()
      profiles.availableTasks = tasks
      profiles.completionProfiles = emptyList()
    }
  }
}
