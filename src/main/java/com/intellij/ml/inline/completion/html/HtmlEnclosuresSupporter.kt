package com.intellij.ml.inline.completion.html

import com.intellij.lexer.HtmlLexer
import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.web.xml.getMissingClosingTags
import com.intellij.psi.xml.XmlTokenType

/**
 * Enclosures of HTML: tag brackets and attribute quotes as [HtmlMLCompletionLexer] reports them,
 * and the end tags of the tags that a suggestion opens and leaves open.
 */
class HtmlEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  /**
   * '<' pairs with '>' like the other brackets, so the bracket pass finishes an unfinished start
   * tag.
   */
  override val definition: MLCompletionEnclosuresDefinition = MLCompletionEnclosuresDefinition(
    openToClose = mapOf('<' to '>', '(' to ')', '[' to ']', '{' to '}'),
    quotes = setOf('\'', '"'),
  )

  /**
   * Created on first use, after definition is set.
   */
  override val lexer: MLCompletionLexer by lazy { HtmlMLCompletionLexer(definition) }

  override fun getMissingClosingComponents(
    proposalsContext: MLCompletionProposalsContext,
    proposal: RawMLCompletionProposal,
  ): List<MLCompletionProposalSuffix.ClosingComponent.Contained> =
    // brackets and quotes first, so an unfinished start tag is finished before the end tags; tags come
    // outermost first, so they are closed in reverse
    super.getMissingClosingComponents(proposalsContext, proposal) +
    getMissingClosingTags(proposalsContext, proposal, HtmlLexer(), XmlTokenType.XML_TAG_NAME, OPTIONALLY_CLOSED_TAGS).asReversed()

  companion object {
    /**
     * Tags that need no end tag: void elements and those whose end tag HTML lets out.
     */
    val OPTIONALLY_CLOSED_TAGS: Set<String> = setOf(
      "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr",
      "p", "li", "dt", "dd", "tr", "td", "th", "option", "optgroup", "thead", "tbody", "tfoot", "colgroup", "rt", "rp",
    )
  }
}
