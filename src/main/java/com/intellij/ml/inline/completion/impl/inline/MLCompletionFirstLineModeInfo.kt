package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.openapi.util.Key

/**
 * The proposal a suggestion was made from and, when only its first line is shown, how it was cut.
 */
data class MLCompletionFirstLineModeInfo(
  val initialProposal: AnalyzedMLCompletionProposal,
  val extractedFirstLine: MLCompletionExtractedFirstLine?,
) {
  companion object {
    /**
     * The user-data key under which this info is stored.
     */
    val KEY: Key<MLCompletionFirstLineModeInfo> = Key.create("ml.inline.completion.first.line.mode.info")
  }
}

/**
 * A suggestion cut after its first line: the elements shown, the elements of the other lines, and the offsets (in the
 * other lines) of closers that the first line shows as virtual text.
 */
data class MLCompletionExtractedFirstLine(
  val firstLine: List<InlineCompletionElement>,
  val otherLines: List<InlineCompletionElement>,
  val skipEnclosureOffsets: List<Int>,
) {
  /**
   * Another name for firstLine; both return the same list.
   */
  val line: List<InlineCompletionElement> get() = firstLine

  /** The closers shown virtually on the first line are typed in when the rest of the lines is shown. */
  val offsetsToInsertAutomatically: List<Int> get() = skipEnclosureOffsets
}
