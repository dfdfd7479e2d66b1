/*
 * Forwards native server payloads to diagnostic listeners as NativeServerMessage events tagged
 * with this reporter's server id.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.id.NativeServerId

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class MLCompletionNativeServerEventsReporter(private val serverId: NativeServerId) {
  fun fire(nativeServerMessage: NativeServerPayload) {
    if (!dispatcher.hasListeners()) return
    dispatcher.multicaster.onEvent(NativeServerMessage(serverId, nativeServerMessage))
  }
}
