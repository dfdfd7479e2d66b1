/*
 * Session payload carrying only a free-form text message.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditSessionInvalidState(val message: String) : NextEditSessionMessagePayload
