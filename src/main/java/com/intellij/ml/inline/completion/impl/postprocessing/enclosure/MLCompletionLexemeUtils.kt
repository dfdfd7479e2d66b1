/*
 * Stack-based helpers that filter enclosure lexemes and match openers to closers. In each matcher,
 * a closer that does not match the top opener either stops the scan or empties the stack, so no
 * pair spans that break.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.util.containers.Stack

internal fun List<MLCompletionLexeme>.enclosures(): List<EnclosureLexeme> {
  return filterIsInstance<EnclosureLexeme>()
}

internal fun List<MLCompletionLexeme>.brackets(): List<EnclosureLexeme.Bracket> {
  return filterIsInstance<EnclosureLexeme.Bracket>()
}

/**
 * Returns closers met while no opener is pending, scanning left to right until the first closer
 * that mismatches the top opener; e.g. ") ( ]" records ")", pushes "(", then stops at "]", giving
 * [")"].
 */
internal fun List<EnclosureLexeme>.findUnbalancedClosed(definition: MLCompletionEnclosuresDefinition): List<EnclosureLexeme.Close> {
  val openToClose = definition.openToClose
  val stack = Stack<EnclosureLexeme>()
  val notOpened = mutableListOf<EnclosureLexeme.Close>()
  for (lexeme in this) {
    when (lexeme) {
      is EnclosureLexeme.Open -> {
        stack.add(lexeme)
      }
      is EnclosureLexeme.Close -> {
        if (stack.isEmpty()) {
          notOpened += lexeme
          continue
        }
        val currentOpen = stack.last()
        if (openToClose[currentOpen.text] == lexeme.text) {
          stack.pop()
        }
        else {
          break
        }
      }
    }
  }
  return notOpened
}

/**
 * Returns the openers still unclosed after the last break: a matching closer pops its opener, and
 * any other closer empties the stack; e.g. "( [ ) {" gives ["{"].
 */
internal fun <E : EnclosureLexeme> List<E>.findBalanceBreakAware(definition: MLCompletionEnclosuresDefinition): List<E> {
  val stack = mutableListOf<E>()
  for (enclosure in this) {
    when (enclosure) {
      is EnclosureLexeme.Open -> {
        stack.add(enclosure)
      }
      is EnclosureLexeme.Close -> {
        if (stack.isNotEmpty() && definition.closeToOpenMatches(enclosure.text, stack.last().text)) {
          stack.removeLast()
        }
        else {
          stack.clear()
        }
      }
    }
  }
  return stack
}

/**
 * Mirrors findBalanceBreakAware by scanning right to left, returning closers with no opener after
 * the last break, reversed into left-to-right order.
 */
internal fun <E : EnclosureLexeme> List<E>.findInvertedBalanceBreakAware(definition: MLCompletionEnclosuresDefinition): List<E> {
  val stack = mutableListOf<E>()
  for (index in size - 1 downTo 0) {
    val enclosure = this[index]
    when (enclosure) {
      is EnclosureLexeme.Close -> {
        stack.add(enclosure)
      }
      is EnclosureLexeme.Open -> {
        if (stack.isNotEmpty() && stack.last().text == definition.openToClose[enclosure.text]) {
          stack.removeLast()
        }
        else {
          stack.clear()
        }
      }
    }
  }
  return stack.reversed()
}

/**
 * Stores the partner's index for each matched enclosure and null otherwise; e.g. "( ( ] )": "]"
 * clears both "(", and ")" then finds an empty stack, so all four stay null.
 */
internal fun List<EnclosureLexeme>.findPairIndices(definition: MLCompletionEnclosuresDefinition): List<Int?> {
  val results = MutableList<Int?>(size) { null }
  val stack = Stack<Pair<EnclosureLexeme, Int>>()
  forEachIndexed { index, enclosure ->
    when (enclosure) {
      is EnclosureLexeme.Open -> stack.add(enclosure to index)
      is EnclosureLexeme.Close -> {
        if (stack.isNotEmpty() && definition.closeToOpenMatches(enclosure.text, stack.last().first.text)) {
          val openIndex = stack.last().second
          results[openIndex] = index
          results[index] = openIndex
          stack.removeLast()
        } else {
          stack.clear()
        }
      }
    }
  }
  return results
}

/**
 * Pairs only the enclosures, then maps both ends back through indices; e.g. [a, (, b, )] gives [1,
 * 0], then [null, 3, null, 1].
 */
internal fun List<MLCompletionLexeme>.findPairIndicesForEnclosures(definition: MLCompletionEnclosuresDefinition): List<Int?> {
  val (indices, enclosures) = withIndex().filter { it.value is EnclosureLexeme }
    .map { (index, lexeme) -> index to (lexeme as EnclosureLexeme) }.unzip()
  val enclosuresResult = enclosures.findPairIndices(definition)

  val result: MutableList<Int?> = MutableList(size) { null }
  enclosuresResult.forEachIndexed { index, enclosureResult ->
    result[indices[index]] = if (enclosureResult != null) indices[enclosureResult] else null
  }
  return result
}
