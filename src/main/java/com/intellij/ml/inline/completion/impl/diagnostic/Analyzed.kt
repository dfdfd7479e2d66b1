package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import org.jetbrains.annotations.ApiStatus

/**
 * The proposals after analysis and the time it took, in milliseconds.
 */
@ApiStatus.Internal
data class Analyzed(val proposals: List<AnalyzedMLCompletionProposal>, val duration: Long) : SessionMessagePayload()
