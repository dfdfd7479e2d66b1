/*
 * Connects one full line client to the engine's request executor. For each request the executor
 * supplies the project's full line cache, a pipeline provider and the context that the client
 * composes, then creates a task that runs the client. The task answers from the cache when the
 * cache holds proposals for the key. Otherwise it asks the client once, logs the inference time,
 * cuts and ranks the variants, caches them and sends them on the output channel as one list.
 */
package org.jetbrains.completion.full.line.impl.platform.request.engine

import com.intellij.ml.inline.completion.execution.MLCompletionRequestExecutor
import com.intellij.ml.inline.completion.execution.MLCompletionTask
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.diagnostic.ModelInferred
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineProvider
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.measureTimedValue
import kotlinx.coroutines.channels.Channel
import org.jetbrains.completion.full.line.impl.platform.request.FullLineCompletionCache
import org.jetbrains.completion.full.line.language.supporters.MultilinePostProcessorType
import org.jetbrains.completion.full.line.providers.FullLineCompletionClient
import org.jetbrains.completion.full.line.request.FullLineRequest
import org.jetbrains.completion.full.line.settings.FullLineSettings
import kotlin.time.Duration.Companion.milliseconds

/**
 * Runs a full line request on one client through the engine: cache, context, the client's answer, post-processing.
 */
class FullLineRequestExecutor(private val client: FullLineCompletionClient) :
  MLCompletionRequestExecutor<FullLineCompletionClient.Context, FullLineRequest>() {

  /**
   * The multiline post-processor type is read from the request's language here, so the task cuts
   * variants the way that language is set.
   */
  override suspend fun createExecutionTask(request: FullLineRequest, context: FullLineCompletionClient.Context, cacheKey: LightweightCacheKey): MLCompletionTask =
    FullLineCompletionTask(client, context, cacheKey, request.languageKit.languageSettings.multilinePostProcessorType)

  override suspend fun getCaches(request: FullLineRequest): MLInlineCompletionCache = FullLineCompletionCache.getInstance(request.project)

  override suspend fun getPipelineProvider(request: FullLineRequest): MLCompletionPipelineProvider = MLCompletionPipelineProvider(request)

  /**
   * Delegates to the client, so the context is the one its complete call expects.
   */
  override suspend fun composeContext(request: FullLineRequest): FullLineCompletionClient.Context? = client.composeContext(request)
}

/**
 * One answer of the client, its variants scored by rank; a multi-line variant is cut at its first blank line unless
 * the language keeps all of it.
 */
internal class FullLineCompletionTask(
  private val client: FullLineCompletionClient,
  private val context: FullLineCompletionClient.Context,
  private val cacheKey: LightweightCacheKey,
  private val postProcessor: MultilinePostProcessorType,
) : MLCompletionTask {
  /**
   * Read once when the task is built, so a changed setting applies only to later tasks.
   */
  override val abortTimeout: Duration = FullLineSettings.getInstance().settingsState.abortComputationAfterMs.milliseconds

  override suspend fun execute(output: Channel<List<RawMLCompletionProposal>>) {
    val cache = FullLineCompletionCache.getInstance(context.requestSnapshot.project)
    // A non-empty cache hit is sent unchanged and ends the task. An empty cached list falls
    // through to the client, so it never hides a fresh answer.
    cache.getCachedRaw(cacheKey).takeIf { it.isNotEmpty() }?.let { return output.send(it) }
    val (variants, duration) = measureTimedValue { client.complete(context) }
    context.requestSnapshot.sessionLogger.fire { ModelInferred(Random.nextLong(), duration) }
    // Blank variants are dropped before ranking, so ranks stay dense. If the second of three
    // variants is blank after cutting, the remaining two score 1.0 and 0.5.
    val proposals = variants.map { cut(it) }.filter { it.isNotBlank() }.mapIndexed { rank, text ->
      RawMLCompletionProposal(text, 1.0 / (rank + 1))
    }
    // Every proposal is cached under the same key before it is sent, so the next request with this
    // key returns early at the cache check.
    proposals.forEach { cache.cacheRaw(cacheKey, it) }
    output.send(proposals)
  }

  /**
   * Under Default, "a()\n\nb()" becomes "a()" and text without a double newline is kept whole.
   * Under Empty the text is never cut.
   */
  private fun cut(text: String): String =
    if (postProcessor == MultilinePostProcessorType.Default) text.substringBefore("\n\n") else text

  override fun canBeInterruptedByNewerTask(): Boolean = true
}
