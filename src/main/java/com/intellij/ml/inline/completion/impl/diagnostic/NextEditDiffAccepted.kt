/*
 * Immutable record of one accepted chunk: its index out of the total, two start and end offset
 * pairs, and the inserted and deleted lengths.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal data class NextEditDiffAccepted(
  val chunkIndex: Int,
  val chunksTotal: Int,
  val startOffset1: Int,
  val endOffset1: Int,
  val startOffset2: Int,
  val endOffset2: Int,
  val insertedLength: Int,
  val deletedLength: Int,
) : NextEditSessionMessagePayload
