/*
 * Session payload reporting how long inference took for one generation id.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import kotlin.time.Duration

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class ModelInferred(val generationId: Long, val duration: Duration) : SessionMessagePayload()
