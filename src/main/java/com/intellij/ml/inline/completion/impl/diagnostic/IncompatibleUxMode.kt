/*
 * Defines a field-less session message payload as a single shared instance, marked internal API.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data object IncompatibleUxMode : SessionMessagePayload()
