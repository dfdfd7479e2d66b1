/*
 * Supplies Spring context items to cloud completion. It asks the AsyncSpringContextService of the
 * request file's project for at most maxFiles items, then emits the returned list as a flow. A
 * null result becomes an empty flow.
 */
package com.intellij.ml.llm.javaee.spring.completion.context

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

internal class SpringContextCollector : ContextCollector {
    override val id = "SpringContextCollector"
    /**
     * A new value is computed on each read, and it is passed to collectContext as the item limit.
     */
    override val maxFiles: Int
        get() = 12

    override suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem> {
        // The request must be an MLCompletionRequest, because the cast throws for any other
        // CloudCompletionRequest.
        return collectSpringContext(request as MLCompletionRequest)?.asFlow() ?: emptyFlow()
    }

    private suspend fun collectSpringContext(request: MLCompletionRequest): List<ContextItem>? {
        return AsyncSpringContextService.getInstance(request.parameters.file.project).collectContext(maxFiles)
    }
}
