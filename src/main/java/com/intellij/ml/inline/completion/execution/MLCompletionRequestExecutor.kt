package com.intellij.ml.inline.completion.execution

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineProvider
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Runs one request: a proposal already analyzed for this very place is taken from the cache; otherwise the context
 * is composed, the model's task runs, and every batch it sends goes through the post-processing pipeline. The last
 * batch that leaves a proposal wins, so a streamed answer ends with its fullest form.
 */
abstract class MLCompletionRequestExecutor<Context : MLCompletionContext, Request : MLCompletionRequest> {
  protected abstract suspend fun createExecutionTask(request: Request, context: Context, cacheKey: LightweightCacheKey): MLCompletionTask

  protected abstract suspend fun getCaches(request: Request): MLInlineCompletionCache

  protected abstract suspend fun getPipelineProvider(request: Request): MLCompletionPipelineProvider

  /** Null when no completion should run for the request. */
  protected abstract suspend fun composeContext(request: Request): Context?

  suspend fun run(request: Request): AnalyzedMLCompletionProposal? {
    // The key reads editor state, so it is taken under a read action.
    val cacheKey = readAction { LightweightCacheKey.of(request.parameters.editor) }
    val caches = getCaches(request)
    val pipeline = getPipelineProvider(request).createPipeline()
    // A cache hit skips the context and the model entirely; only the exact-match pipeline run is
    // made.
    caches.getAnalyzed(cacheKey)?.let { return pipeline.runForExactMatchCached(it) }

    val context = composeContext(request) ?: return null
    val task = createExecutionTask(request, context, cacheKey)
    // Unlimited, so the task never waits on the pipeline while sending a batch.
    val output = Channel<List<RawMLCompletionProposal>>(Channel.UNLIMITED)
    var best: AnalyzedMLCompletionProposal? = null
    // The scope returns only after the task has ended and the channel is drained, so best is final
    // after it.
    coroutineScope {
      launch {
        try {
          withTimeout(task.abortTimeout) { task.execute(output) }
        }
        catch (e: TimeoutCancellationException) {
          LOG.debug("Completion task stopped after ${task.abortTimeout}")
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (e: Exception) {
          // A failing task is logged, and the run goes on with the batches sent before the
          // failure.
          LOG.warn("Completion task failed", e)
        }
        finally {
          // Closing in every case ends the loop below; an open channel would keep it waiting.
          output.close()
        }
      }
      for (batch in output) {
        // A batch that leaves no proposal keeps the earlier best; a later one that does replaces
        // it.
        pipeline.run(batch, request).firstOrNull()?.let { best = it }
      }
    }
    // Only a found proposal is cached; a run with no result leaves the cache as it was.
    best?.let { caches.cacheAnalyzed(cacheKey, it) }
    return best
  }

  private companion object {
    val LOG = MLCompletionLogger(Logger.getInstance(MLCompletionRequestExecutor::class.java), MLCompletionLogger.FeatureType.Completion)
  }
}
