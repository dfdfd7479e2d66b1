/*
 * Sealed root of session payloads, so every direct subclass must share this package and module.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed class SessionMessagePayload
