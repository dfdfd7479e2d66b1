/*
 * Checks two range rules of correctness enrichment: how a document range of a problem maps into
 * the coordinates of an inserted suggestion, and how trimming an enrichment shifts or drops what
 * it carries. Errors are kept relative to the suggestion and move when its start is cut.
 * Highlights stay in document coordinates and survive only while they still fit the shrunken
 * range.
 */
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class EnrichmentRulesTest {
  /**
   * An empty subclass is enough, because the test only calls the inherited
   * getLocationInSuggestion.
   */
  private val tool = object : EnrichmentTool() {}

  @Test
  fun `a problem's range is placed in the suggestion, clipped to it, or dropped outside it`() {
    // suggestion "abcdef" inserted at 10
    assertEquals(TextRange(2, 4), tool.getLocationInSuggestion(TextRange(12, 14), 10, "abcdef"))
    // Worked example: 5..12 starts before the insertion point 10, so it is clipped to 10..12,
    // which becomes 0..2 in the suggestion.
    assertEquals(TextRange(0, 2), tool.getLocationInSuggestion(TextRange(5, 12), 10, "abcdef"))
    // An empty range at 16 (10 plus the length 6) sits exactly at the suggestion's end and is
    // still kept.
    assertEquals(TextRange(6, 6), tool.getLocationInSuggestion(TextRange(16, 16), 10, "abcdef"))
    // This range starts at the end and reaches past it, so it is dropped.
    assertNull(tool.getLocationInSuggestion(TextRange(16, 20), 10, "abcdef"))
    // Lies wholly before the suggestion.
    assertNull(tool.getLocationInSuggestion(TextRange(3, 3), 10, "abcdef"))
  }

  @Test
  fun `trimming an enrichment moves its errors and cuts its highlights`() {
    val attributes = TextAttributes()
    val enrichment = SuggestionEnricher.Enrichment(
      listOf(CorrectnessError(TextRange(2, 8), Severity.CRITICAL, "E"), HighlightedRange(TextRange(100, 104), attributes)),
      null, TextRange(100, 120))
    // Cutting 5 chars moves the range start from 100 to 105. The error 2..8 shifts to -3..3 and is
    // clipped to 0..3. The highlight 100..104 ends before 105 and is gone.
    val trimmed = enrichment.trimPrefix(5)!!
    assertEquals(TextRange(105, 120), trimmed.suggestionRange)
    assertEquals(listOf(CorrectnessError(TextRange(0, 3), Severity.CRITICAL, "E")), trimmed.errors)
    assertEquals(emptyList(), trimmed.highlights)
    // Cutting 10 from the end leaves 100..110, which still holds the highlight.
    assertEquals(listOf(HighlightedRange(TextRange(100, 104), attributes)), enrichment.trimSuffix(10)!!.highlights)
    // Cutting the full length of 20 leaves nothing, so no enrichment is returned.
    assertNull(enrichment.trimSuffix(20))
  }
}
