/*
 * Computes numeric features of an inline completion proposal: how closely it matches nearby
 * non-empty lines, and how repetitive its whitespace-separated tokens are. The similarity path
 * joins the typed line prefix with the suggestion and compares each of up to linesCount lines
 * above and below against every suggestion line. The repetition path finds the longest
 * non-overlapping repeated token run, reduces it to its smallest repeating unit and counts its
 * occurrences.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.features

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.calculateSimilarity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.jetbrains.annotations.ApiStatus
import kotlin.math.max

private val splitTokensRegex = "\\s+".toRegex()

@ApiStatus.Internal
fun getSuggestionSimilarityFeatures(
  document: Document,
  offset: Int,
  proposal: AnalyzedMLCompletionProposal,
  linesCount: Int,
): SuggestionSimilarityFeatures {
  val cursorLine = document.getLineNumber(offset)
  val lineStartOffset = document.getLineStartOffset(cursorLine)
  val linePrefix = document.getText(TextRange(lineStartOffset, offset))
  // Prepending the already typed part of the cursor line lets the first suggestion line be
  // compared with a whole document line.
  val wholeSuggestionText = (linePrefix + proposal.suggestion).trim()
  val suggestionLines = wholeSuggestionText.lines().map { it.trim() }

  fun getLinesSimilarity(lines: List<String>): List<Double> =
    lines.mapIndexed { lineIdx, line ->
      suggestionLines.mapIndexed { idx, suggestedLine ->
        // Penalize non-exact line matches formed by concatenating the line with the start/end of the suggestion
        val isPrefix = lineIdx == 0 && (idx == 0 || idx == suggestionLines.size - 1)
        val penalty = 1.0.takeIf { isPrefix } ?: 0.5
        return@mapIndexed calculateSimilarity(line, suggestedLine, penalty)
      }.max()
    }

  fun getLines(numLines: Int, nextIdxFunc: (Int) -> Int?): List<String> {
    // The cursor line is dropped, and blank lines are filtered before take, so the result holds
    // the nearest non-empty lines ordered nearest first. It can be shorter when a null index marks
    // the document boundary.
    return generateSequence(cursorLine, nextIdxFunc).drop(1).map {
      val lineStart = document.getLineStartOffset(it)
      val lineEnd = document.getLineEndOffset(it)
      document.getText(TextRange(lineStart, lineEnd)).trim()
    }.filter { it.isNotEmpty() }.take(numLines).toList()
  }

  val prevLines = getLines(linesCount) {
    if (it <= 0) return@getLines null
    it - 1
  }

  val nextLines = getLines(linesCount) {
    if (it >= document.lineCount - 1) return@getLines null
    it + 1
  }
  val prevLinesSimilarity = getLinesSimilarity(prevLines)
  val nextLinesSimilarity = getLinesSimilarity(nextLines)

  // This is null only when no non-empty line exists on either side.
  val maxSimilarity = (prevLinesSimilarity + nextLinesSimilarity).maxOrNull()
  val maxNextSimilarityLineRelativePosition = nextLinesSimilarity.indexOf(maxSimilarity)
  val maxPrevSimilarityLineRelativePosition = prevLinesSimilarity.indexOf(maxSimilarity)
  // Lines below get positive 1-based positions and lines above get negative ones. On a tie the
  // nearer line wins, and equal distance favours the line above: next index 2 against previous
  // index 0 gives -1.
  val maxSimilarityPosition = when {
    maxSimilarity == null -> null

    maxNextSimilarityLineRelativePosition != -1 && maxPrevSimilarityLineRelativePosition != -1 ->
      if (maxNextSimilarityLineRelativePosition < maxPrevSimilarityLineRelativePosition)
        maxNextSimilarityLineRelativePosition + 1
      else
        -maxPrevSimilarityLineRelativePosition - 1

    maxNextSimilarityLineRelativePosition != -1 -> maxNextSimilarityLineRelativePosition + 1
    else -> -maxPrevSimilarityLineRelativePosition - 1
  }

  return SuggestionSimilarityFeatures(
    prevLinesSimilarity.firstOrNull(),
    nextLinesSimilarity.firstOrNull(),
    maxSimilarity,
    maxSimilarityPosition
  )
}

@ApiStatus.Internal
fun getSuggestionRepetitionFeatures(proposal: AnalyzedMLCompletionProposal): SuggestionRepetitionFeatures {
  val suggestedTokens = proposal.suggestion.split(splitTokensRegex).filter { it.isNotBlank() }

  // A blank suggestion has no tokens, so this is 0.0 / 0, which is NaN.
  val distinctTokensRatio = suggestedTokens.distinct().size.toDouble() / suggestedTokens.size

  fun splitRepeated(tokens: List<String>): List<String> {
    var size = tokens.size
    // Halves the run while both halves are equal: [a,b,a,b,a,b,a,b] becomes [a,b,a,b], then [a,b].
    // An odd size stops it.
    while (size > 0 && size % 2 == 0) {
      val half = size / 2
      if (tokens.subList(0, half) == tokens.subList(half, size)) {
        size /= 2
      }
      else {
        break
      }
    }

    return tokens.subList(0, size)
  }

  val subsequence = longestRepeatedSubsequence(suggestedTokens)
  val repeatedTokens = subsequence?.let(::splitRepeated)
  val maxTokensRepetitionCount = repeatedTokens?.size
  val maxStringRepetitionCount = repeatedTokens?.let {
    // Counts occurrences by splitting the ", "-joined text. For tokens [a,b,a,b,c] and unit [a,b],
    // the split gives 3 pieces, so the count is 2.
    suggestedTokens.joinToString().split(it.joinToString()).size - 1
  }

  return SuggestionRepetitionFeatures(
    distinctTokensRatio = distinctTokensRatio,
    maxRepeatingTokensCount = maxTokensRepetitionCount,
    substringRepetitionCount = maxStringRepetitionCount,
  )
}

/**
 * @return longest substring of [seq] that occurs more than once
 */
private fun <T> longestRepeatedSubsequence(seq: List<T>): List<T>? {
  val n = seq.size

  // Create table to store lengths of
  // longest common suffixes of
  // substrings
  var prevMem = IntArray(n + 1)
  var mem = IntArray(n + 1)

  // To store length of the longest
  // common substring
  var maxLength = 0
  var endIndex = 0

  // Building table in bottom-up
  // manner
  for (i in 1..n) {
    // mem[j] is the length of the common suffix ending at positions i-1 and j-1. The prevMem[j -
    // 1] < j - i check keeps the two occurrences from overlapping.
    for (j in (i + 1)..n) {
      // (j-i) > LCSRe[i-1][j-1] to
      // remove overlapping
      mem[j] = if (seq[i - 1] == seq[j - 1] && prevMem[j - 1] < j - i) prevMem[j - 1] + 1 else 0

      // updating maximum length of
      // the substring and updating
      // the finishing index of the
      // suffix
      if (mem[j] > maxLength) {
        maxLength = mem[j]
        // endIndex is the exclusive end of the first occurrence.
        endIndex = max(i, endIndex)
      }
    }
    // Swapping the two rows keeps memory linear; row i only reads row i-1.
    val tmp = mem
    mem = prevMem
    prevMem = tmp
  }

  // For [a,b,c,a,b] this gives maxLength 2 and endIndex 2, so it returns [a,b].
  return if (maxLength > 0) seq.slice((endIndex - maxLength)..(endIndex - 1)) else null
}
