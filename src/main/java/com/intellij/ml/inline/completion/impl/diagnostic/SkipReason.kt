/*
 * Session payload recording a skipped location by wrapping a single SkipLocationReason.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.kit.SkipLocationReason
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class SkipReason(val reason: SkipLocationReason) : SessionMessagePayload()
