package com.intellij.ml.llm.completion.cloud.client.mainEditor

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.privacy.PString

// Builds a context from the current file's prefix and suffix only, with no additional context files
private suspend fun CloudCompletionContext.Companion.composeLightweightFrom(request: CloudCompletionRequest): CloudCompletionContext {
    // Only the file collector runs here, so nothing beyond the current file's text reaches the
    // context; the third and fourth arguments stay empty on purpose.
    val fileContext = request.languageKit.fileCollector.collect(request)
    return CloudCompletionContext(
        fileContext.prefix,
        fileContext.suffix,
        PString.EMPTY,
        emptyList(),
        request.snapshot(),
    )
}
