/*
 * Base for strategies that depend on a server task. A request is applicable only when its editor
 * is the main editor and the task from getTaskID is reported as supported. Subclasses supply the
 * task and may add checks before delegating here.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.TaskID
import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.to
import com.intellij.ml.llm.completion.impl.CloudCompletionNetworkUtilsImpl

/**
 * Selection logic for task-backed clients
 */
abstract class TaskBackedClientStrategy : ClientSelectionStrategy() {
  /* task used by client */
  abstract fun getTaskID(): TaskID

  /**
   * Converts the task ID with to() and suspends while the network utilities check support.
   */
  suspend fun TaskID.isSupported(): Boolean = CloudCompletionNetworkUtilsImpl.isSupported(this.to())

  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean {
    val editorType = InlineCompletionEditorType.get(request.parameters.editor)
    // Any other editor type returns false without the support lookup.
    return if(editorType == InlineCompletionEditorType.MAIN_EDITOR) {
      getTaskID().isSupported()
    } else {
      false
    }
  }
}
