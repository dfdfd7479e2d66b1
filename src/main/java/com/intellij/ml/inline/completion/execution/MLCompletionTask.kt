package com.intellij.ml.inline.completion.execution

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import kotlinx.coroutines.channels.Channel
import kotlin.time.Duration

/**
 * One run of a model: sends its proposals, batch by batch as they arrive, to the output.
 */
interface MLCompletionTask {
  /** A run that takes longer is stopped, keeping the proposals sent so far. */
  val abortTimeout: Duration

  /**
   * Each batch sent reaches the pipeline while the task still runs. The executor closes the output
   * once this returns.
   */
  suspend fun execute(output: Channel<List<RawMLCompletionProposal>>)

  fun canBeInterruptedByNewerTask(): Boolean
}
