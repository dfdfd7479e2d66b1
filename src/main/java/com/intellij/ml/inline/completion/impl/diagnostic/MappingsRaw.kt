package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

/**
 * Raw proposals before and after all transformers ran.
 */
@ApiStatus.Internal
data class MappingsRaw(
  override val before: List<RawMLCompletionProposal>,
  override val after: List<RawMLCompletionProposal>,
  override val duration: Duration,
) : Mappings()
