/*
 * Public data class holding one generated string, implementing NextEditSessionMessagePayload.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditModelResponse(
  val generation: String,
) : NextEditSessionMessagePayload
