/*
 * Session payload mapping each key raw proposal to its group of raw proposals, plus the time
 * taken.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import kotlin.time.Duration
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public data class Grouped(
  val groups: Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>,
  val duration: Duration
) : SessionMessagePayload()
