/*
 * A singleton session message payload with no fields, also marked as internal API.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data object IsComment : SessionMessagePayload()
