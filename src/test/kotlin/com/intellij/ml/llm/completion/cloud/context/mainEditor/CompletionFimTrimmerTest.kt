/*
 * Checks how the fill-in-the-middle trimmer fits a prompt into a token budget. It keeps whole
 * lines: the last lines of the prefix, the first lines of the suffix, and then context items while
 * they still fit. The test uses the simple tokenizer and single-string prefix, suffix and item
 * sources.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.llm.completion.cloud.privacy.PString
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CompletionFimTrimmerTest {
  /**
   * Each item string becomes a ContextItem for "f.py", and buildRaw returns the trimmed prefix,
   * suffix and items.
   */
  private fun trim(budget: Int, prefix: String, suffix: String, vararg items: String) = runBlocking {
    CompletionFimTrimmer(budget, 5, SimpleCloudCompletionTokenizer())
      .withPrefix { PString(prefix) }
      .withSuffix { PString(suffix) }
      .withContextItems { flowOf(*items.map { ContextItem("Recent", "File", "f.py", it) }.toTypedArray()) }
      .buildRaw()
  }

  @Test
  fun `whole lines are kept within the token budget - the prefix's last lines, the suffix's first, then items while they fit`() {
    // Four characters make a token: each of these lines costs two.
    val data = trim(5, "first line\nsecond line\nthird line", "end\nafter two", "item text", "next item")
    // With a budget of 5, the expected result keeps the last two prefix lines and drops "first
    // line".
    assertEquals("second line\nthird line", data.prefix.string)
    assertEquals("end", data.suffix.string)
    // After the prefix and suffix lines, no context item fits in the budget.
    assertEquals(listOf<ContextItem>(), data.items)

    // A budget of 100 is large enough for every line and both items, so nothing is dropped.
    val roomy = trim(100, "a\nb", "c", "item text", "next item")
    assertEquals("a\nb", roomy.prefix.string)
    assertEquals(listOf("item text", "next item"), roomy.items.map { it.content })
  }
}
