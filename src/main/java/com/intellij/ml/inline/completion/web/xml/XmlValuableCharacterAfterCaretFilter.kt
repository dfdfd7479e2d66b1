/*
 * Bypasses the inherited after-caret character check in XML. checkRaw walks up from the completion
 * position through its parents. If any of them is an XmlElement, the proposal passes; anywhere
 * else the parent filter decides.
 */
package com.intellij.ml.inline.completion.web.xml

import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ValuableCharacterAfterCaretFilter
import com.intellij.psi.PsiElement
import com.intellij.psi.util.parents
import com.intellij.psi.xml.XmlElement

/**
 * Accepts every proposal when the caret position lies inside an XML element.
 */
internal class XmlValuableCharacterAfterCaretFilter(
  valuableCharacters: List<Char>,
  parameters: MLCompletionParameters,
) : ValuableCharacterAfterCaretFilter(valuableCharacters, parameters) {
  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    return if (isContainedInXml(parameters.position)) true else super.checkRaw(proposal)
  }

  private fun isContainedInXml(element: PsiElement): Boolean {
    // withSelf = true makes a position that is itself an XmlElement count, not only its ancestors.
    return element.parents(withSelf = true).any { it is XmlElement }
  }
}
