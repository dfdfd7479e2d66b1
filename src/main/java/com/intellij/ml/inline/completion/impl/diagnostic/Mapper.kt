/*
 * Session payload base for transformer steps, each exposing the diagnostics of its mapper.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.postprocessing.transformer.DiagnosableProposalTransformer

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed class Mapper : SessionMessagePayload() {
  abstract val mapperDiagnostics: DiagnosableProposalTransformer.MapperDiagnostics
}
