/*
 * Callback that receives diagnostic events one at a time through onEvent.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import java.util.EventListener

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface MLCompletionEventListener : EventListener {
    fun onEvent(event: MLCompletionEvent)
}
