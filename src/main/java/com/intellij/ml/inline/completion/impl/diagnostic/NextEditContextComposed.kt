/*
 * Wraps one string in an immutable internal data class that implements
 * NextEditSessionMessagePayload.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal data class NextEditContextComposed(
  val payload: String,
) : NextEditSessionMessagePayload
