/*
 * Serves one cloud completion request, answering from the project's raw-proposal cache when it
 * holds entries and otherwise calling the cloud client. Fresh proposals stream through generate,
 * which logs the request and inference time and stamps shared generation and per-proposal ids.
 * execute then caches each proposal, attaches the context and sends it as a one-element list.
 * Outcomes feed the availability service: a completed stream registers success, and any failure
 * other than cancellation registers a failure.
 */
package com.intellij.ml.llm.completion.cloud.execution

import ai.grazie.model.cloud.exceptions.HTTPStatusException
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogs
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.execution.MLCompletionTask
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.ModelInferred
import com.intellij.ml.inline.completion.impl.diagnostic.PluginCacheType
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import java.net.ConnectException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

class CloudCompletionTask<Context : MLCompletionContext>(
  private val client: CloudCompletionClient<Context>,
  private val context: Context,
  private val cacheKey: LightweightCacheKey,
  private val streamingPolicy: StreamingPolicy
) : MLCompletionTask {
  override val abortTimeout: Duration = 10.seconds

  override suspend fun execute(output: Channel<List<RawMLCompletionProposal>>) {
    val cache = CloudCompletionCache.getInstance(context.requestSnapshot.project)
    // An empty cached list counts as a miss, so the client is queried.
    val cached = cache.getCachedRaw(cacheKey).takeIf { it.isNotEmpty() }
    if (cached != null) {
      context.requestSnapshot.sessionLogger.fire { AddCachedProposals(cached, PluginCacheType.Raw) }
      // The whole cached list goes out in one send, and the availability service is not touched on
      // this path.
      output.send(cached)
      return
    }

    try {
      generate().collect {
        // Each proposal is cached as it arrives, so proposals received before a failure are
        // already cached.
        cache.cacheRaw(cacheKey, it)
        it.details[MLCompletionProposalsDetails.CONTEXT] = context
        output.send(listOf(it))
      }
    } catch (e: Throwable) {
      if (e !is CancellationException) {
        CloudAvailabilityService.getInstance().registerFailed()
      }
      // Legal-reason and connection failures end the task quietly with no further proposals, after
      // failure was already registered; anything else is rethrown.
      if (e is HTTPStatusException.UnavailableForLegalReasons) {
        return
      }
      if (e is ConnectException) {
        return
      }
      throw e
    }

    // Reached only when the stream completes without throwing.
    CloudAvailabilityService.getInstance().registerSuccess()
  }

  override fun canBeInterruptedByNewerTask(): Boolean {
    return false
  }

  private suspend fun generate(): Flow<RawMLCompletionProposal> {
    InlineCompletionLogs.onModelRequestSent(context.requestSnapshot.project, context.requestSnapshot.sessionLogger.requestId, client.javaClass)
    // The measured duration covers only the getVariants call.
    val (result, duration) = measureTimedValue {
      client.getVariants(context)
    }
    val generationId = Random.nextLong()
    context.requestSnapshot.sessionLogger.fire { ModelInferred(generationId, duration) }
    return StreamingProcessor.extractRawProposals(result.orEmpty(), streamingPolicy).onEach {
      it.details[MLCompletionProposalsDetails.GENERATION_ID] = generationId
      it.details[MLCompletionProposalsDetails.PROPOSAL_ID] = Random.nextLong()
    }
  }
}
