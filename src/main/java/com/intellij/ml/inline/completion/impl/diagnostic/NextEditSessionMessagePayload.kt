/*
 * Sealed, so every payload implementation must share this package and module.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed interface NextEditSessionMessagePayload
