/*
 * Collects the parts of a PSI file's comments that fall inside a range, in document order. It
 * walks leaf by leaf from the range start and lifts each leaf to its outermost enclosing comment
 * according to the kit's string-literal supporter. It then records that comment's range clipped to
 * the search range and jumps past the comment's last leaf, so each comment is recorded once.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.util

import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.startOffset
import com.intellij.util.containers.addIfNotNull

object MLCompletionCommentsUtil {
  fun findComments(kit: MLCompletionLanguageKit, file: PsiFile, range: TextRange, maxCommentsNumber: Int = Int.MAX_VALUE): List<TextRange> {
    val stringSupporter = kit.stringLiteralSupporter
    return buildList {
      var element: PsiElement? = file.findElementAt(range.startOffset)
      // Stops after maxCommentsNumber ranges, when leaves run out, or at a leaf starting at or
      // past the range end.
      while (this.size < maxCommentsNumber && element != null && element.startOffset < range.endOffset) {
        // take the outermost comment around the leaf and continue after its last leaf
        generateSequence(element) { it.parent }.filter { el -> stringSupporter.isCommentElement(el) }.lastOrNull()?.let {
          // A comment that only touches the range yields an empty intersection and is skipped.
          addIfNotNull(it.textRange.intersection(range)?.takeIf { range -> !range.isEmpty })
          element = PsiTreeUtil.getDeepestLast(it)
        }
        element = PsiTreeUtil.nextLeaf(element!!)
      }
    }
  }
}
