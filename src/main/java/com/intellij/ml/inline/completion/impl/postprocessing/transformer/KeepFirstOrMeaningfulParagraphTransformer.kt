/*
 * Shortens a comment suggestion to its first paragraphs, keeping text until enough has accumulated
 * or too many paragraphs have been seen. The suggestion is scanned line by line, each line is
 * kept, and scanning stops at a paragraph separator once the collected text meets the length
 * threshold. The mapping runs inside diagnoseMapping.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

class KeepFirstOrMeaningfulParagraphTransformer(val minLengthValuableFilter: Int) : DiagnosableProposalTransformer("Keep first paragraph only transformer") {
  override val order: Int = 750

  private val MAX_NUMBER_OF_PARAGRAPHS_TO_SHOW = 2

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal = diagnoseMapping(proposal) {
    val lines = proposal.suggestion.lines()
    val firstParagraph = mutableListOf<String>()
    var paragraphStarted = false
    var numberOfAddedParagraphs = 0

    for (line in lines) {
      if (isParagraphSeparator(line)) {
        if (paragraphStarted) {
          // Length counts everything collected so far, earlier paragraphs and separators included.
          // With a threshold of 20, "Hi", "", "This is longer text" keeps all three lines, because
          // "Hi" alone is 2 characters.
          val isMeaningful = firstParagraph.joinToString("\n").length >= minLengthValuableFilter
          // The count exceeds 2 only after a third paragraph, so up to three short paragraphs are
          // kept before stopping.
          if (isMeaningful || numberOfAddedParagraphs > MAX_NUMBER_OF_PARAGRAPHS_TO_SHOW) break
          paragraphStarted = false
        }
        firstParagraph.add(line)
      }
      else {
        if (!paragraphStarted) {
          paragraphStarted = true
          ++numberOfAddedParagraphs
        }

        firstParagraph.add(line)
      }
    }

    val result = firstParagraph.joinToString("\n")
    proposal.withSuggestion(result)
  }

  fun isParagraphSeparator(line: String): Boolean {
    val trimmed = line.trim()
    // Blank lines and Javadoc-style lines starting with "* <br>", "* <p>" or "* </p>" (any letter
    // case) count as separators.
    return trimmed.isEmpty() || trimmed == "*" || trimmed.lowercase().let { it.startsWith("* <br>") || it.startsWith("* <p>") || it.startsWith("* </p>") }
  }
}
