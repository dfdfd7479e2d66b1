/*
 * Stateless singleton payload signalling a process start, so every such event shares one instance.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object ProcessStarted : NativeServerPayload()
