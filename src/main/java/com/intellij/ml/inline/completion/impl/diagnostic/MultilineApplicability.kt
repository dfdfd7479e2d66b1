/*
 * Session payload carrying one multi-line applicability result for the diagnostic listeners.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class MultilineApplicability(val result: MultiLineApplicabilityResult) : SessionMessagePayload()
