/*
 * Wraps one session payload with the Long request id it belongs to, as a completion event.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditSessionMessage(val requestId: Long, val payload: NextEditSessionMessagePayload) : MLCompletionEvent
