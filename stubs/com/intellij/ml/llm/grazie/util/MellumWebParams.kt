// Stand-in for the AI core plug-in's parameters of the code model's web-language route.
package com.intellij.ml.llm.grazie.util

import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams

class CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl(val params: CodeCompleteMellumTaskParams) {
  companion object {
    fun of(params: CodeCompleteMellumTaskParams) = CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl(params)
  }
}
