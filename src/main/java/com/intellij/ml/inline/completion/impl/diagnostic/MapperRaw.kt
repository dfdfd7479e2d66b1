package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.postprocessing.transformer.DiagnosableProposalTransformer
import org.jetbrains.annotations.ApiStatus

/**
 * What one transformer did to the raw proposals.
 */
@ApiStatus.Internal
data class MapperRaw(override val mapperDiagnostics: DiagnosableProposalTransformer.MapperDiagnostics) : Mapper()
