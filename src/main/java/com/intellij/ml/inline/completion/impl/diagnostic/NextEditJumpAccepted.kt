/*
 * A singleton payload object: every use shares one instance, so it carries no per-event data.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal object NextEditJumpAccepted : NextEditSessionMessagePayload
