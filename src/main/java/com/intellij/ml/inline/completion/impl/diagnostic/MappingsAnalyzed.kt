package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

/**
 * Analyzed proposals before and after all transformers ran.
 */
@ApiStatus.Internal
data class MappingsAnalyzed(
  override val before: List<AnalyzedMLCompletionProposal>,
  override val after: List<AnalyzedMLCompletionProposal>,
  override val duration: Duration,
) : Mappings()
