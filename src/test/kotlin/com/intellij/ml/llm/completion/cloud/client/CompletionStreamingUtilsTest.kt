/*
 * Checks two stream helpers. The first splits a chunked completion stream into its first line and
 * one piece holding the rest. The second guards a flow so that it can be collected only once.
 */
package com.intellij.ml.llm.completion.cloud.client

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CompletionStreamingUtilsTest {
  /**
   * Chunks pass through chunkByParts and then chunkToFirstAndRest with true, and only each piece's
   * proposal text is kept.
   */
  private fun split(vararg chunks: String): List<String> = runBlocking {
    CompletionStreamingUtils.chunkToFirstAndRest(CompletionStreamingUtils.chunkByParts(flowOf(*chunks)), true).map { it.proposal }.toList()
  }

  @Test
  fun `a stream is sent as its first line, then the rest in one piece`() {
    // The line break falls inside the second chunk, so the first piece is "def f(x):". The rest
    // keeps its leading newline and loses the trailing one.
    assertEquals(listOf("def f(x):", "\n    return x"), split("def f", "(x):\n    ret", "urn x\n"))
    // When the stream opens with a newline, the first piece is that newline plus the first
    // non-empty line.
    assertEquals(listOf("\n    y = 1", "\n    return y"), split("\n", "    y = 1\n    return y"))
    // Without any newline, the whole text arrives as a single piece.
    assertEquals(listOf("x + 1"), split("x + ", "1"))
  }

  @Test
  fun `a response stream cannot be collected twice`() {
    val once = CompletionStreamingUtils.assertCollectedOnce(flowOf("a"))
    runBlocking { once.toList() }
    // The first toList consumed the guarded flow, so a second collection has to throw
    // IllegalStateException.
    assertThrows<IllegalStateException> { runBlocking { once.toList() } }
  }
}
