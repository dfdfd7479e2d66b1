/*
 * Checks the RBS kit. First, a registry key can switch its context collector, and an unknown name
 * throws. Second, its multiline supporter accepts line ends inside a body but refuses caret
 * positions inside a method signature. Third, its string-literal and enclosure helpers find quotes
 * of string types and brackets outside strings and comments. atCaret builds an in-memory RBS file
 * from text marked with '|' and hands the element at the caret to the check.
 */
package com.intellij.ml.llm.rbs.completion.kit

import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore
import com.intellij.ruby.rbs.frontback.RbsLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RbsCloudCompletionKitTest {
  /**
   * The RBS language must map to RbsCloudCompletionKit, or the cast fails when the test class is
   * created.
   */
  private val kit = CloudCompletionLanguageKit[RbsLanguage.getInstance()] as RbsCloudCompletionKit

  /** Asks [ask] about the element at the caret `|` of [text] in an RBS file. */
  private fun <T> atCaret(text: String, ask: (com.intellij.psi.PsiElement, com.intellij.openapi.editor.Document, Int) -> T): T {
    val offset = text.indexOf('|')
    // The '|' is cut out before parsing, so the offset it had now points at the character that
    // followed it.
    val file = PsiFileFactory.getInstance(Project(null)).createFileFromText("a.rbs", RbsLanguage.getInstance(), text.removeRange(offset, offset + 1))
    return ask(PsiUtilCore.getElementAtOffset(file, offset), file.fileDocument, offset)
  }

  @Test
  fun `RBS files get the RBS kit, whose context strategy the registry may name`() {
    // With the key at its default, the RBS kit uses the "FullLineRag" collector.
    assertEquals("FullLineRag", kit.contextCollector.id)
    val key = Registry.get("completion.cloud.context.strategy.rbs")
    try {
      key.setValue("Recent")
      assertEquals("RecentlyViewedContextCollector", kit.contextCollector.id)
      key.setValue("Nonsense")
      // An unknown strategy name makes reading contextCollector throw IllegalArgumentException.
      assertThrows(IllegalArgumentException::class.java) { kit.contextCollector }
    }
    finally {
      key.resetToDefault()
    }
  }

  @Test
  fun `several lines fit at a line end in a body, not inside a signature`() {
    val multiline = kit.multilineSupporter::isMultilineSuitable
    // A line end after an attribute declaration in a class body accepts several lines.
    assertTrue(atCaret("class A\n  attr_reader name: String|\nend\n", multiline))
    assertTrue(atCaret("class A\n  attr_reader name: String\n|", multiline))
    // Right after a comma inside a parameter list, the caret is inside a signature, so several
    // lines are refused.
    assertFalse(atCaret("class A\n  def greet: (String name,|\n    Integer times) -> void\nend\n", multiline))
    assertFalse(atCaret("class A\n  def greet: (String| name) -> void\nend\n", multiline))
  }

  @Test
  fun `quotes of string types and brackets outside strings and comments are enclosures`() {
    // The quote is looked up on the parent of the element at the caret, at the caret offset.
    val quote = { element: com.intellij.psi.PsiElement, _: Any, offset: Int -> kit.stringLiteralSupporter.getQuote(element.parent!!, offset) }
    // Inside an unclosed string type the caret gets a double quote.
    assertEquals(Quote("\""), atCaret("type color = \"gr|", quote))
    // Just before an opening quote the caret is not inside a string, so there is no quote.
    assertNull(atCaret("type color = |\"green\"", quote))
    // The '(' inside the quoted string and the ')' after '#' are not enclosures. That leaves the
    // outer '(', the two quotes and the '['.
    assertEquals(listOf("(", "'", "'", "["), kit.enclosures.lexer.accept("('a(' # )\n[").lexemes.map { it.text })
  }
}
