/*
 * Immutable record of three counts: diffs, total inserted length and total deleted length, as a
 * NextEditSessionMessagePayload.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal data class NextEditComputed(
  val diffs: Int,
  val totalInsertLength: Int,
  val totalDeleteLength: Int,
) : NextEditSessionMessagePayload
