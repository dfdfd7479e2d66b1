/*
 * Adds cloud-specific data to inline completion session logs. ModelExecution registers two basic
 * fields in the completion-model-execution phase: the completion client class and the plugin
 * version. CollectorExtension exposes ModelExecution as its only log group.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionSessionLogsEP
import com.intellij.codeInsight.inline.completion.logs.PhasedLogs
import com.intellij.internal.statistic.eventLog.events.EventFields

object CloudSpecificLogs {
  object ModelExecution : PhasedLogs(InlineCompletionLogsContainer.Phase.COMPLETION_MODEL_EXECUTION) {
    val COMPLETION_CLIENT = registerBasic(EventFields.Class("completion_client"))
    /**
     * The value must match the regexp referenced as "version".
     */
    val LLM_PLUGIN_VERSION = registerBasic(
      EventFields.StringValidatedByRegexpReference("llm_plugin_version", "version", "Plugin version of the completion client")
    )
  }

  class CollectorExtension : InlineCompletionSessionLogsEP {
    /**
     * Returns the list built when the extension was constructed, so every call gets the same
     * instance.
     */
    override fun getLogGroups() = logGroups

    private val logGroups = listOf(ModelExecution)
  }
}
