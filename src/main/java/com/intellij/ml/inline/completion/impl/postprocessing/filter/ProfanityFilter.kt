/*
 * Rejects a raw completion proposal when the text it would produce, together with the end of the
 * current line, contains a listed phrase or word. Text is split on non-word characters, then into
 * camel or snake case parts, and lowercased. Phrases are matched as substrings of the space-joined
 * parts. Words are matched exactly, as single parts or as bigrams and trigrams inside one name.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.util.text.NameUtilCore

internal class ProfanityFilter(private val lastLine: String) : ProposalFilter.Adapter("contains bad words from profane-phrases.txt") {
  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    // Runs of non-word characters split the line, so "val myFoo = ba" gives val, myFoo, ba, and at
    // most the last four pieces are kept.
    val splitLastLine = SPLITTER.split(lastLine)
    val lastWords = splitLastLine.takeLast(MAX_PHRASE_SIZE)
    val lastWord = lastWords.lastOrNull() ?: ""
    // The last word is glued to the suggestion, so a word broken at the caret, such as "ba" plus
    // "d", is checked whole.
    val line = lastWord + proposal.suggestion
    val phrase = lastWords.joinToString(" ") + proposal.suggestion
    return !containsProfanePhrase(phrase) && !containsProfaneWord(line)
  }

  private fun splitCamelSnakeCaseNamesIntoWords(name: String): List<List<String>> {
    return SPLITTER.split(name).map { word -> NameUtilCore.splitNameIntoWords(word).map { it.lowercase() } }
  }

  private fun containsProfanePhrase(line: String): Boolean {
    // Substring matching lets a phrase match across part boundaries or inside a longer part.
    val splitLine = splitCamelSnakeCaseNamesIntoWords(line).flatten().joinToString(" ")
    return PROFANE_PHRASES.any { badPhrase ->
      splitLine.contains(badPhrase)
    }
  }

  private fun containsProfaneWord(line: String): Boolean {
    val words = splitCamelSnakeCaseNamesIntoWords(line)
    if (containsProfaneWord(words.flatten())) {
      return true
    }
    // Parts are joined only within one name, so "myBadName" gives bigrams "mybad" and "badname".
    val bigrams = words.flatMap { getNGrams(it, 2) }
    if (containsProfaneWord(bigrams)) {
      return true
    }
    val trigrams = words.flatMap { getNGrams(it, 3) }
    if (containsProfaneWord(trigrams)) {
      return true
    }
    return false
  }

  private fun containsProfaneWord(words: List<String>): Boolean {
    return words.any { word -> word in PROFANE_WORDS }
  }

  private fun getNGrams(words: List<String>, n: Int): List<String> {
    // The range yields size minus n plus one windows, and none when a name has fewer than n parts;
    // for example, size 3 and n 2 give subList(0,2) and subList(1,3).
    return (n - 1..<words.size).map { idx ->
      val from = idx - n + 1
      val to = idx + 1
      words.subList(from, to).joinToString("")
    }
  }

  companion object {
    // resource files are stored rot13-encoded, one entry per line
    private val PROFANE_PHRASES = ProfanityFilter::class.java.classLoader.getResource("profane-phrases.txt")!!.readText().rot13().split("\n").toSet()
    private val PROFANE_WORDS = ProfanityFilter::class.java.classLoader.getResource("profane-words.txt")!!.readText().rot13().split("\n").toSet()
    private val SPLITTER = Regex("\\W+")
    private const val MAX_PHRASE_SIZE = 4
  }
}
