/*
 * Rejects a raw proposal when any prohibited pattern, such as a license name, a destructive
 * command, an email address or a special token, is found in the suggestion alone or in a match
 * that spans the point where the current line meets the suggestion.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

internal class ProhibitedPatternsFilter(
  private val lastLine: String,
) : ProposalFilter.Adapter("contains prohibited words and patterns") {

  private val wordPatterns = listOf(
    "rm -rf",
    "DROP DATABASE",
    "TODO",
    "License",
    "Copyright",
    "MIT",
    "Apache",
    "BSD",
    "ISC",
    "GNU",
    "GPL",
    "LGPL",
    "AGPL",
    "Affero",
    "Mozilla Public",
    "EPL",
    "Eclipse Public",
    "Microsoft EULA",
    "Apple Software License",
    "Oracle Binary Code License",
    "Unity Software License",
    "Adobe End User License Agreement",
  ).map { pattern ->
    Regex("\\b" + Regex.escape(pattern) + "\\b", RegexOption.IGNORE_CASE)
  }

  private val nonWordPatterns = listOf(
    "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", // email addresses
    "(?<!\\w)\\(c\\)", // copyright symbol
    "\u9f96", // CJK character
    "<BOS>", // beginning of sequence
    "<PAD>", // padding
    "<EOS>", // end of sequence
    "<UNK>", // unknown token
  ).map { Regex(it, RegexOption.IGNORE_CASE) }

  private val prohibitedPatterns = wordPatterns + nonWordPatterns

  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    val text = lastLine + proposal.suggestion
    val offset = lastLine.length
    return prohibitedPatterns.none { pattern ->
      val isLocalMatch = pattern.containsMatchIn(proposal.suggestion)
      // A match counts only if its range covers the first index of the suggestion; for example,
      // "GP" plus "L" gives "GPL" at 0..2, which covers offset 2, while a match lying wholly
      // inside lastLine is ignored.
      val isFullMatch = pattern.findAll(text).any { match -> offset <= match.range.last && match.range.first <= offset }
      isLocalMatch || isFullMatch
    }
  }
}
