/*
 * Diagnostic event that pairs a native server's id with one payload reported for it.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.id.NativeServerId

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NativeServerMessage(val serverId: NativeServerId, val payload: NativeServerPayload) : MLCompletionEvent
