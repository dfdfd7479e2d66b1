/*
 * Session message payload that pairs an available trigger model response with the time its
 * inference took.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.trigger.TriggerModel
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

@ApiStatus.Internal
internal data class TriggerModelInferred(
    val response: TriggerModel.Response.Available,
    val duration: Duration,
) : SessionMessagePayload()
