/*
 * Reports no PSI element as a comment for string literal handling in commit message completion.
 */
package com.intellij.fullLine.vcs

import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiElement

internal class CommitMessagesStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  override fun isCommentElement(element: PsiElement): Boolean = false
}
