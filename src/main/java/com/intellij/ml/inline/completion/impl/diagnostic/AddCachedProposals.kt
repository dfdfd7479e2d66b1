package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import org.jetbrains.annotations.ApiStatus

/**
 * Proposals were taken from a cache of the given type instead of the model.
 */
@ApiStatus.Internal
data class AddCachedProposals(val proposals: List<MLCompletionProposal>, val cacheType: PluginCacheType) : SessionMessagePayload()
