/*
 * Splits a sequence of context nodes into a foldable prefix, a middle text with its summed token
 * count, and a foldable suffix. Folded pieces are held as a pending foldable until more content
 * arrives. When nothing precedes it, the pending foldable becomes the prefix; otherwise it is
 * appended to the middle. build treats the last pending foldable as the suffix, or as the prefix
 * when the middle has no tokens.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.Companion.emptyStr
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.ContextNode
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.ContextNode.Dynamic
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.ContextNode.Expandable
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.ContextNode.Text
import com.intellij.util.text.ImmutableCharSequence

class DecomposedTextBuilder {
  var prefix: Text? = null
  var middleText: PrivacySafe<ImmutableCharSequence> = emptyStr
  var middleTokens = 0
  var lastFoldable: Text? = null

  fun appendFoldable(text: Text?) {
    if (text == null) return
    // The same pending foldable passed again is ignored, so it is not appended twice.
    if (lastFoldable == text)
      return
    flushLast()
    lastFoldable = text
  }

  fun appendText(text: Text?) {
    if (text == null || text.text.isEmpty()) return
    flushLast()
    appendTextImpl(text)
  }

  fun appendNodeText(c: ContextNode) {
    // An unexpanded or childless expandable contributes only its placeholder, treated as foldable.
    if (c is Expandable && (!c.isExpanded || c.children.isEmpty())) {
      appendFoldable(c.placeholder)
    }
    else if (c is Dynamic) {
      // A dynamic node's own decomposition is spliced in, and its prefix and suffix stay foldable.
      val decomposed = c.getOrComputeDecomposedText()
      appendFoldable(decomposed.prefix)
      appendText(decomposed.middle)
      appendFoldable(decomposed.suffix)
    }
    else {
      appendText(c.text, c.tokenCount)
    }
  }

  fun appendText(text: PrivacySafe<ImmutableCharSequence>, tokenCount: Int) {
    flushLast()
    appendTextImpl(text, tokenCount)
  }

  private fun appendTextImpl(text: Text) = appendTextImpl(text.text, text.tokenCount)

  private fun appendTextImpl(text: PrivacySafe<ImmutableCharSequence>, tokenCount: Int) {
    middleText = PrivacySafe.concat(middleText, text)
    middleTokens += tokenCount
  }

  private fun flushLast() {
    val last = lastFoldable ?: return
    lastFoldable = null
    // a foldable seen before any text becomes the prefix
    if (prefix == null && middleTokens == 0)
      prefix = last
    else {
      appendTextImpl(last)
    }
  }

  fun build(): Dynamic.DecomposedText {
    val middle = Text(middleText, middleTokens, emptyMap())
    // A lone pending foldable with no prefix and no middle tokens is reported as the prefix; for
    // example, appendFoldable(A) followed by build() gives (A, empty, null).
    if (prefix == null && middleTokens == 0)
      return Dynamic.DecomposedText(lastFoldable, middle, null)
    return Dynamic.DecomposedText(prefix, middle, lastFoldable)
  }
}
