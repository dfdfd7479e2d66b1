/*
 * A singleton payload object with no fields, so every occurrence is the same instance.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal object NextEditJumpShown : NextEditSessionMessagePayload
