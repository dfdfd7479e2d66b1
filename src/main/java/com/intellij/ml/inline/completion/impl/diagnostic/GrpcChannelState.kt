/*
 * Native server payload carrying a channel state as plain text.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public data class GrpcChannelState(
  val state: String
) : NativeServerPayload()
