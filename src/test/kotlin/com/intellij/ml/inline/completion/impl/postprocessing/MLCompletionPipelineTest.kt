package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.ml.inline.completion.impl.testRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MLCompletionPipelineTest {
  private fun run(text: String, vararg proposals: Pair<String, Double>): List<String> = runBlocking {
    val request = testRequest(testEditor(text))
    val pipeline = MLCompletionPipelineProvider(request).createPipeline()
    pipeline.run(proposals.map { RawMLCompletionProposal(it.first, it.second) }, request).map { it.suggestion + it.suffix.presentation }
  }

  @Test
  fun `the provider's pipeline transforms the proposals and keeps the first that every filter passes`() {
    val result = run("def add(a, b):\n    return <caret>\n", "" to 0.9, "rm -rf /tmp" to 0.9, "a + b\n\n" to 0.8)
    assertEquals(listOf("a + b"), result)
  }

  @Test
  fun `an unclosed bracket of the proposal gets its closer as suffix, and text already after the caret is matched`() {
    assertEquals(listOf("max(a, b)"), run("x = <caret>\n", "max(a, b" to 0.9))
    assertEquals(listOf("max(a, b)"), run("x = <caret>)\n", "max(a, b)" to 0.9))
  }

  @Test
  fun `nothing is left when all proposals are rejected`() {
    assertTrue(run("x = <caret>\n", "x = x" to 0.9, "secret \"AKIAIOSFODNN7EXAMPLE\"" to 0.9).isEmpty())
  }
}
