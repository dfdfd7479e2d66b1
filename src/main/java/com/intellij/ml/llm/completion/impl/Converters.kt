/*
 * Extension converters that turn API-level privacy strings and task ids into the model library's
 * privacy-constant strings and TaskID values.
 */
package com.intellij.ml.llm.completion.impl

import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskTag
import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.inline.completion.api.TaskIdEx
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst

fun PStringEx.to(): PSString {
  return this.string.getPrivacyConst()
}

/**
 * The name and the tag are each wrapped in their own model type.
 */
fun TaskIdEx.to(): TaskID {
  return TaskID(TaskName(name = this.name), TaskTag(tag = this.tag))
}
