/*
 * Checks the RBS kit's suggestion enricher. It writes each test text to a new file in a temporary
 * directory, opens an editor on it and enriches a suggestion at the caret. The assertions cover
 * the file text with the suggestion put in, the ranges of parse, inspection and annotator errors,
 * and highlights, all measured within the suggestion.
 */
package com.intellij.ml.llm.rbs.completion.correctness

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.ruby.rbs.frontback.RbsLanguage
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class RbsSuggestionEnricherTest {
  @TempDir
  lateinit var dir: File
  /**
   * Counts the files written so far, so each enrich call writes a new a<n>.rbs instead of reusing
   * one.
   */
  private var files = 0

  /** The kit's check of [suggestion] typed at the caret `|` of [text] (else at its end). */
  private fun enrich(text: String, suggestion: String, matched: Set<Int>? = null): SuggestionEnricher.Enrichment {
    // Takes the caret position before the '|' is removed from the file text. For "class A\n  def
    // greet: (|)\nend\n" that gives offset 21, just after the '('.
    val offset = text.indexOf('|').takeIf { it >= 0 } ?: text.length
    val path = File(dir, "a${files++}.rbs").apply { writeText(text.replace("|", "")) }
    val project = Project(dir.path)
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path)!!)!!
    val editor = EditorFactory.getInstance().createEditor(file.fileDocument, project)
    val kit = CloudCompletionLanguageKit[RbsLanguage.getInstance()]!!
    // The last argument, matched, is passed straight to the kit's enricher.
    return kit.suggestionEnricher.enrich(editor, file, offset, suggestion, "", null, matched)
  }

  /**
   * Pairs each error's debug name with its location, so parse, inspection and annotator errors
   * compare the same way.
   */
  private fun SuggestionEnricher.Enrichment.errorNames() = errors.map { it.debugName to it.location }

  @Test
  fun `an RBS suggestion is checked in a copy of the file it goes into`() {
    val ok = enrich("class Greeter\n  def greet: (Str", "ing name) -> String")
    assertEquals(emptyList(), ok.errors)
    // The expected text is the file with the suggestion inserted and a space after it.
    assertEquals("class Greeter\n  def greet: (String name) -> String ", ok.fileWithSuggestion!!.text)
    // the method's name is highlighted only where it lies in the suggestion
    assertEquals(emptyList(), ok.highlights)
    // The prefix "class Greeter\n  def " is 20 characters long, so shifting left by 20 turns the
    // absolute highlight into TextRange(0, 5), which is "greet" within the suggestion.
    assertEquals(listOf(TextRange(0, 5)), enrich("class Greeter\n  def ", "greet: () -> void").highlights.map { it.absoluteLocation.shiftLeft(20) })

    val broken = enrich("class Greeter\n  def wave: (Str", "ing greeting -> void")
    // In "ing greeting -> void", positions 12 to 20 cover " -> void", from the space before '->'
    // to the end.
    assertEquals(listOf("')' expected, got '->'" to TextRange(12, 20)), broken.errorNames())
    // an error right before the suggestion marks all of it
    assertEquals(listOf("Type expected, got 'def'" to TextRange(0, 20)), enrich("class A\n  def greet: () ->\n  ", "def wave: () -> void").errorNames())
    // the closing parenthesis that the suggestion brings is not doubled
    val closed = enrich("class A\n  def greet: (|)\nend\n", "String) -> void", matched = setOf(0))
    // The ')' that was already after the caret is dropped, and only the suggestion's own ')'
    // appears.
    assertEquals("class A\n  def greet: (String) -> void \nend\n", closed.fileWithSuggestion!!.text)
    assertEquals(emptyList(), closed.errors)
  }

  @Test
  fun `inspections and the annotator mark what lies in the suggestion`() {
    val file = "module Greeting\nend\nclass Greeter[T]\n  def greet: () -> String\n  "
    // Positions 16 to 21 of "def wave: () -> Strin" are "Strin", the type that does not resolve.
    assertEquals(listOf("RbsUnresolvedReference" to TextRange(16, 21)), enrich(file, "def wave: () -> Strin").errorNames())
    // T is the class's type parameter, so using it in the suggestion raises no error.
    assertEquals(emptyList(), enrich(file, "def wave: (T) -> Array[T]").errors)
    // Position 6 to 7 of "class a\nend" is the lowercase "a".
    assertEquals(listOf("Class name must start with an uppercase letter" to TextRange(6, 7)), enrich("", "class a\nend").errorNames())
  }
}
