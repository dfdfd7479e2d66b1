/*
 * Plugs a cloud client into the generic completion request executor. composeContext assembles the
 * context, possibly after a delay, and yields null when the trigger decides against completing.
 * The other hooks supply the project's cloud cache, a cloud pipeline provider and one
 * CloudCompletionTask per request.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.execution.MLCompletionRequestExecutor
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient

internal class CloudCompletionRequestExecutor<Context : MLCompletionContext, Client : CloudCompletionClient<Context>>(
    private val client: Client
) : MLCompletionRequestExecutor<Context, CloudCompletionRequest>() {

    override suspend fun createExecutionTask(
        request: CloudCompletionRequest,
        context: Context,
        cacheKey: LightweightCacheKey
    ): CloudCompletionTask<Context> {
        // The client's own streaming policy wins; the language settings' policy is used only when
        // the client returns null.
        val streamingPolicy = client.getStreamingPolicy() ?: request.languageKit.languageSettings.streamingPolicy
        return CloudCompletionTask(client, context, cacheKey, streamingPolicy)
    }

    override suspend fun getCaches(request: CloudCompletionRequest): MLInlineCompletionCache {
        return CloudCompletionCache.getInstance(request.project)
    }

    override suspend fun getPipelineProvider(request: CloudCompletionRequest): CloudCompletionPipelineProvider {
        return CloudCompletionPipelineProvider(request)
    }

    override suspend fun composeContext(request: CloudCompletionRequest): Context? {
        // NotTriggered maps to null, so no context is produced for this request; Collected unwraps
        // the assembled context.
        return when (val context = CloudCompletionContextAssembler.assembleContextWithDelayIfNeeded<Context>(request, client)) {
            is MaybeContext.NotTriggered -> null
            is MaybeContext.Collected -> context.context
        }
    }
}
