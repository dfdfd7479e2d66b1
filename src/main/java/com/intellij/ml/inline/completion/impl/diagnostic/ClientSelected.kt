package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

/**
 * The client that serves the request, or null when none was suitable.
 */
@ApiStatus.Internal
data class ClientSelected(val name: String?) : SessionMessagePayload()
