/*
 * Strips placeholder tags such as <NAME> or <PASSWORD> from a raw suggestion unless the same tag
 * text already appears within 500 characters on either side of the caret offset in the document;
 * it reports order 100.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

class RemoveSensitiveTagsTransformer(private val document: Document, private val offset: Int) :
  DiagnosableProposalTransformer("Remove sensitive tags") {

  private val tagRegex = """<(NAME|EMAIL|USERNAME|KEY|PASSWORD|IP_ADDRESS)>""".toRegex()

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    return diagnoseMapping(proposal) {
      val matches = tagRegex.findAll(proposal.suggestion)

      if (!matches.any()) return@diagnoseMapping proposal

      // The window is clamped to the document bounds, so offsets near either end give a shorter
      // text.
      val fileContentAroundCaret = document.getText(
        TextRange((offset - surroundingVolumeChars).coerceAtLeast(0),
                  (offset + surroundingVolumeChars).coerceAtMost(document.textLength))
      )

      var newSuggestion = proposal.suggestion

      matches.forEach { match ->
        val tag = match.value

        if (!fileContentAroundCaret.contains(tag)) {
          // replace removes every occurrence of the tag, so a repeated tag is cleared on its first
          // match and later matches change nothing.
          newSuggestion = newSuggestion.replace(tag, "")
        }
      }

      // A new proposal is built only when at least one tag was removed.
      return@diagnoseMapping if (newSuggestion != proposal.suggestion) proposal.withSuggestion(newSuggestion) else proposal
    }
  }

  override val order: Int
    get() = 100

  companion object {
    private const val surroundingVolumeChars = 500
  }
}
