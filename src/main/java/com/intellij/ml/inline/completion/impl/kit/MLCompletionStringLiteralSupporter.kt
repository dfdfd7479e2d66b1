/*
 * Lets a language describe string literals, quotes and comments to inline completion, with a base
 * that recognizes no strings. isComment counts the caret as inside a comment in three cases: the
 * element is a comment, has a comment ancestor, or follows a single-line comment on the same line
 * with only blanks between. createTemplate builds an editable template for subclasses.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.prevLeaf
import com.intellij.util.concurrency.annotations.RequiresReadLock

abstract class MLCompletionStringLiteralSupporter {

  open fun isStringElement(element: PsiElement): Boolean = false

  open fun getQuote(element: PsiElement, offset: Int): Quote? = null

  open val multicharQuotes: Set<String>
    get() = emptySet()

  open fun isStringWalkingEnabled(element: PsiElement): Boolean = false

  open fun createStringTemplate(element: PsiElement, range: TextRange): Template? = null

  open fun isCommentElement(element: PsiElement): Boolean = element is PsiComment

  @RequiresReadLock
  fun isComment(element: PsiElement, offset: Int): Boolean {
    // The element itself is checked first; the ancestor lookup below is strict and skips it.
    if (isCommentElement(element)) {
      return true
    }

    PsiTreeUtil.getParentOfType(element, PsiComment::class.java, true)?.let {
      return true
    }

    return isPreviousSiblingComment(element, offset)
  }

  private fun isPreviousSiblingComment(position: PsiElement, offset: Int): Boolean {
    val prefixLeaf = position.prevLeaf(true)
    if (prefixLeaf == null || !isCommentElement(prefixLeaf)) return false

    // Climbs from the leaf through consecutive comment ancestors to the outermost one, so a
    // newline anywhere in the whole comment is seen.
    val parent = generateSequence(prefixLeaf.parent) { it.parent }.takeWhile { isCommentElement(it) }.lastOrNull() ?: prefixLeaf
    val parentText = parent.text
    if (parentText.contains('\n')) return false // multiline comment
    val commonParent = PsiTreeUtil.findCommonParent(prefixLeaf, position) ?: return false
    // Takes the text from the comment's end up to the caret, relative to the common parent. For
    // example, with the parent starting at 100, the comment ending at 110 and offset 112, this is
    // substring(10, 12). The offset must lie between the comment's end and the parent's end.
    val textBetweenCommentAndPosition = commonParent.text.substring(
      prefixLeaf.textRange.endOffset - commonParent.textRange.startOffset, offset - commonParent.textRange.startOffset)
    // Only blanks on the same line count, so the caret still sits at the end of that comment.
    return textBetweenCommentAndPosition.isBlank() && !textBetweenCommentAndPosition.contains('\n')
  }

  protected fun createTemplate(content: String, variables: List<String>): Template? {
    // Without variables there is nothing to edit, so no template is made.
    if (variables.isEmpty()) return null
    // the key is a placeholder
    val result = TemplateImpl("fakeKey", content, "ml server completion")
    for (variable in variables) {
      // Each variable is added with its text as default value and marked as a stop point.
      result.addVariable(TextExpression(variable), true)
    }
    return result
  }

  companion object {
    /**
     * Uses every default: no strings or quotes are recognized, while PsiComment elements still
     * count as comments.
     */
    val EMPTY: MLCompletionStringLiteralSupporter = object : MLCompletionStringLiteralSupporter() {}
  }
}
