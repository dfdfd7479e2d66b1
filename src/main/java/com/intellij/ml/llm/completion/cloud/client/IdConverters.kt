package com.intellij.ml.llm.completion.cloud.client

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.TaskID
import com.intellij.ml.inline.completion.api.LlmIdEx
import com.intellij.ml.inline.completion.api.TaskIdEx

/** The LLM service's profile id of a compatibility api id. */
fun LlmIdEx.to(): LLMProfileID = LLMProfileID(id)

/** The compatibility api id of a task of the LLM service. */
fun TaskID.to(): TaskIdEx = TaskIdEx(name.name, tag.tag)

/**
 * Inverse of LlmIdEx.to(): the id string is carried over unchanged both ways.
 */
fun LLMProfileID.to(): LlmIdEx = LlmIdEx(id)
