package com.intellij.ml.llm.completion.cloud.client

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.TaskID
import com.intellij.ml.inline.completion.api.LlmIdEx
import com.intellij.ml.inline.completion.api.TaskIdEx

/** The LLM service's profile id of a compatibility api id. */
fun to(id: LlmIdEx): LLMProfileID = LLMProfileID(id.id)

/** The compatibility api id of a task of the LLM service. */
fun to(id: TaskID): TaskIdEx = TaskIdEx(id.name.name, id.tag.tag)

fun LLMProfileID.to(): LlmIdEx = LlmIdEx(id)
