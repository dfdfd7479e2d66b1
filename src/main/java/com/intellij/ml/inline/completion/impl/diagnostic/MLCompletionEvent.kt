/*
 * Sealed root type for every diagnostic event passed to listeners.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed interface MLCompletionEvent
