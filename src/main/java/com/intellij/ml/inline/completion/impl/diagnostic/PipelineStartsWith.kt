/*
 * Session payload pairing the raw proposals a pipeline starts with and the preview context they
 * share.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class PipelineStartsWith(val proposals: List<RawMLCompletionProposal>, val previewContext: PreviewContext) :
  SessionMessagePayload()
