package com.intellij.ml.inline.completion.rider.csharp

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findBalanceBreakAware
import com.intellij.openapi.fileTypes.FileTypeManager
import com.jetbrains.rider.languages.fileTypes.csharp.kotoparser.lexer.CSharpTokenType
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CSharpEnclosuresSupporterTest {
  private val supporter = CSharpEnclosuresSupporter()

  private fun unbalanced(line: String): List<String> =
    supporter.lexer.accept(line).lexemes.enclosures().findBalanceBreakAware(supporter.definition).map { it.text }

  @Test
  fun `the brackets a C# line leaves open`() {
    assertEquals(listOf("(", "{"), unbalanced("Console.WriteLine(items[0], new { Name = \"a)\""))
    assertEquals(emptyList(), unbalanced("var x = list.Where(i => i > 0).ToArray();"))
  }

  @Test
  fun `C# braces pair only with their own closers`() {
    val matcher = supporter.getBraceMatcher(FileTypeManager.getInstance().getFileTypeByFileName("a.cs"), Language.findLanguageByID("C#")!!)
    assertTrue(matcher.isPairBraces(CSharpTokenType.LBRACE, CSharpTokenType.RBRACE))
    assertTrue(matcher.isPairBraces(CSharpTokenType.INTERPOLATION_LBRACE, CSharpTokenType.INTERPOLATION_RBRACE))
    assertFalse(matcher.isPairBraces(CSharpTokenType.LBRACE, CSharpTokenType.INTERPOLATION_RBRACE))
    assertFalse(matcher.isPairBraces(CSharpTokenType.LPARENTH, CSharpTokenType.RBRACKET))
  }
}
