/*
 * Decides whether a multiline suggestion fits the caret element in C-family code. It says yes when
 * the next non-whitespace token is a closing brace. Otherwise the innermost enclosing declarator
 * decides, and with no declarator the answer depends on whether any block encloses the element.
 */
package com.intellij.ml.inline.completion.cpp

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.elementType
import com.intellij.psi.util.parents
import com.intellij.psi.util.siblings
import com.jetbrains.cidr.lang.parser.OCLexerTokenTypes
import com.jetbrains.cidr.lang.parser.OCPunctuatorElementType
import com.jetbrains.cidr.lang.psi.OCBlockStatement
import com.jetbrains.cidr.lang.psi.OCDeclarator

class OCMultilineSupporter : MLCompletionMultilineSupporter {
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
    // The element itself is scanned, so a caret on whitespace just before "}" returns true; the
    // first other token stops the scan.
    for (sibling in element.siblings(forward = true, withSelf = true)) {
      if (sibling.elementType == OCLexerTokenTypes.RBRACE) return true
      else if (sibling !is PsiWhiteSpace) {
        break
      }
    }

    var isInsideFunctionalScope = false
    for (parent in element.parents(withSelf = true)) {
      if (parent is OCDeclarator) {
        // Any later sibling block counts as the body; having none, as in a bodiless declaration,
        // allows multiline.
        val body = parent.siblings(forward = true, withSelf = true).find { it is OCBlockStatement } ?: return true
        // True only when the body holds nothing but punctuators and whitespace, such as "{ }".
        return !body.children.any { !(it.elementType is OCPunctuatorElementType) && it !is PsiWhiteSpace }
      }
      else if (parent is OCBlockStatement) {
        isInsideFunctionalScope = true
      }
    }

    return !isInsideFunctionalScope
  }
}
