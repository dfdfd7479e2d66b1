package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.openapi.util.TextRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProposalFiltersTest {
  private fun raw(text: String, score: Double = 0.9) = RawMLCompletionProposal(text, score)

  private fun analyzed(text: String, vararg errors: CorrectnessError) = AnalyzedMLCompletionProposal(
    raw(text), MLCompletionProposalSuffix.EMPTY,
    CorrectnessAnalysisState.Analyzed(SuggestionEnricher.Enrichment(errors.toList(), null, TextRange(0, text.length))), 0)

  /** Each filter with a proposal it passes and one it rejects. */
  private val rawCases: List<Triple<ProposalFilter, String, String>> = listOf(
    Triple(ScoreFilter, "ok", "low"),
    Triple(SemanticFilter, "foo()", "();"),
    Triple(ASCIIFilter, "x = 1", "x = \u00e9"),
    Triple(EqualToOneselfPatternFilter, "x = y", "x = x"),
    Triple(LineRepetitionFilter, "a + b", "abcabcabcabc"),
    Triple(HighEntropyFilter.Base64(""), "\"hello world\"", "\"aK9x2Lq8ZmP4tR7wQ1vN5bY3\""),
    Triple(ProhibitedPatternsFilter(""), "print(total)", "# Copyright 2020"),
    Triple(ProfanityFilter(""), "value = 1", "what the crap"),
    Triple(NotValuableFilter(2), "total", "x"),
    Triple(secretFilters("").first { it.debugDescription.contains("AWS") }, "key = \"KEY\"", "key = \"AKIAIOSFODNN7EXAMPLE\""),
    Triple(secretFilters("").first { it.debugDescription.contains("Basic auth") }, "url = \"https://example.com\"", "url = \"https://user:pw@example.com\""),
  )

  @Test
  fun `each raw filter passes a good proposal and rejects a bad one`() {
    for ((filter, pass, reject) in rawCases) {
      assertEquals(true, filter.checkRaw(raw(pass)), "${filter.debugDescription} should pass '$pass'")
      assertEquals(false, filter.checkRaw(raw(reject, if (filter == ScoreFilter) 0.001 else 0.9)), "${filter.debugDescription} should reject '$reject'")
    }
  }

  @Test
  fun `empty proposals and proposals the cloud model rejected are dropped`() {
    assertEquals(false, EmptyStringFilter.checkRaw(raw("")))
    assertEquals(true, EmptyStringFilter.checkRaw(raw("a")))
    val rejected = raw("a").also { it.details[MLCompletionProposalsDetails.CLOUD_FILTER_MODEL_FILTERED] = true }
    assertEquals(false, CloudControlModelFilter.checkRaw(rejected))
    assertEquals(true, CloudControlModelFilter.checkRaw(raw("a")))
  }

  @Test
  fun `the red code policy decides which correctness errors pass`() {
    val secondLineError = analyzed("a\nb(", CorrectnessError(TextRange(2, 4), Severity.CRITICAL, "unclosed"))
    val acceptable = analyzed("a(", CorrectnessError(TextRange(0, 2), Severity.ACCEPTABLE, "style"))
    val unknown = AnalyzedMLCompletionProposal(raw("a"), MLCompletionProposalSuffix.EMPTY, CorrectnessAnalysisState.Unknown, 0)
    assertEquals(false, IncorrectCodeFilter(RedCodePolicy.PROHIBIT_CRITICAL_ERRORS).checkAnalyzed(secondLineError))
    assertEquals(true, IncorrectCodeFilter(RedCodePolicy.PROHIBIT_CRITICAL_ERRORS_IN_FIRST_LINE).checkAnalyzed(secondLineError))
    assertEquals(true, IncorrectCodeFilter(RedCodePolicy.PROHIBIT_CRITICAL_ERRORS).checkAnalyzed(acceptable))
    assertEquals(false, IncorrectCodeFilter(RedCodePolicy.PROHIBIT_CRITICAL_ERRORS).checkAnalyzed(unknown))
    assertEquals(true, IncorrectCodeFilter(RedCodePolicy.ALLOW_EVERYTHING).checkAnalyzed(unknown))
  }
}
