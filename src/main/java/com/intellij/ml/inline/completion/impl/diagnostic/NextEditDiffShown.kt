/*
 * Immutable record of one start and end offset pair, sent as a NextEditSessionMessagePayload.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal data class NextEditDiffShown(
  val startOffset: Int,
  val endOffset: Int,
) : NextEditSessionMessagePayload
