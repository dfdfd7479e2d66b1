// Stand-in for the AI core plug-in's task facade: the call data of the completion tasks sent to the LLM service.
package com.intellij.ml.llm.grazie.adapters.tasksFacade

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskDescriptor
import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskParams
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskDescriptor
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.ml.llm.grazie.util.CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A task call: the task and its parameters as the LLM service reads them. */
class PrivacySafeTaskCallData(val taskId: TaskID, val parameters: JsonObject)

private fun fimParameters(kind: String, prefix: String, suffix: String, filepath: String, context: List<Pair<String, String>>, multiline: Boolean) =
  buildJsonObject {
    put("kind", kind)
    put("prefix", prefix)
    put("suffix", suffix)
    put("filepath", filepath)
    put("multiline", multiline)
    putJsonArray("context") {
      for ((path, content) in context) addJsonObject { put("filepath", path); put("content", content) }
    }
    putJsonArray("stop") { if (!multiline) add("\n") }
  }

class CodeCompleteFastTaskCallDataBuilder(private val params: CodeCompleteFastTaskParams) {
  fun build(): PrivacySafeTaskCallData = PrivacySafeTaskCallData(
    taskId(CodeCompleteFastTaskDescriptor, Default.tag),
    fimParameters("plain", params.prefix, params.suffix, params.filepath, params.items.map { it.filepath to it.content }, multiline = true),
  )
}

class CodeCompleteMellumTaskCallDataBuilder(private val params: CodeCompleteMellumTaskParams) {
  fun build(): PrivacySafeTaskCallData = PrivacySafeTaskCallData(
    taskId(CodeCompleteMellumTaskDescriptor, Default.tag),
    fimParameters("mellum", params.prefix, params.suffix, params.filepath, params.context.map { it.filepath to it.content }, params.multiline),
  )
}

class CodeCompleteMellumWebTaskCallDataBuilder(private val params: CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl) {
  fun build(): PrivacySafeTaskCallData = CodeCompleteMellumTaskCallDataBuilder(params.params).build()
}
