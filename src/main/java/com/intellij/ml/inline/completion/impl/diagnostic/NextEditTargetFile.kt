/*
 * Session payload holding two texts, a before version and an after version.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditTargetFile(val before: String, val after: String) : NextEditSessionMessagePayload
