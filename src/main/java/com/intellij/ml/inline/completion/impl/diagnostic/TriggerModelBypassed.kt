package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.trigger.TriggerModelBypassReason

import org.jetbrains.annotations.ApiStatus

/**
 * Trigger model was bypassed due to some reason
 */
@ApiStatus.Internal
data class TriggerModelBypassed(val reason: TriggerModelBypassReason) : SessionMessagePayload()
