/*
 * Turns streaming completion proposals into flows of raw proposals by accumulating each stream's
 * chunks. After the policy's wait, an early proposal holding the first chunk's text is sent, and a
 * final proposal with the full text follows when the stream ends. Several streams are merged into
 * one flow, and consecutive proposals with equal suggestion text are dropped.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.impl.DetailsHolder
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

object StreamingProcessor {
  fun extractRawProposals(proposals: List<StreamingProposal>, streamingPolicy: StreamingPolicy): Flow<RawMLCompletionProposal> {
    val flows = proposals.map { extractRawProposals(it, streamingPolicy) }.toTypedArray()
    // Emissions from all streams interleave in arrival order.
    return merge(*flows)
  }

  fun extractRawProposals(proposal: StreamingProposal, streamingPolicy: StreamingPolicy): Flow<RawMLCompletionProposal> {
    return CompletionStreamingUtils.assertCollectedOnce(channelFlow {
      val accumulatedProposal = StringBuilder()
      val lastDetails = AtomicReference<DetailsHolder?>(null)
      val delayedJob = AtomicReference<Job?>(null)
      proposal.data.collect {
        lastDetails.set(it.details)
        accumulatedProposal.append(it.proposal)
        // Only the first chunk launches the timer; later chunks just extend the text and update
        // the details.
        if (delayedJob.get() != null) {
          return@collect
        }
        // On the first chunk, schedule an early proposal after the policy's wait duration
        delayedJob.set(launch {
          delay(streamingPolicy.waitForRestDuration)

          send(RawMLCompletionProposal(
            it.proposal,
            0.99,
            it.details.clone()
          ))
        })
      }

      // A stream with no chunks leaves the details null, so nothing is emitted.
      val details = lastDetails.get() ?: return@channelFlow
      // Cancelling the pending early send first keeps it from arriving after the full text.
      checkNotNull(delayedJob.get()).cancelAndJoin()
      send(RawMLCompletionProposal(accumulatedProposal.toString(), 0.99, details.clone()))
    }.distinctUntilChangedBy { it.suggestion }
    )
  }
}
