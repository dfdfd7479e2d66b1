/*
 * Pairs old and new text with their start and end offsets; as a data class, equality compares all
 * six fields.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditDiffContent(val old: String, val new: String, val oldStart: Int, val oldEnd: Int, val newStart: Int, val newEnd: Int)
