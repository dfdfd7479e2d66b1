package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

/**
 * The host and port that a native completion server listens on.
 */
@ApiStatus.Internal
data class ConnectionAddress(val hostname: String, val port: Int) : NativeServerPayload()
