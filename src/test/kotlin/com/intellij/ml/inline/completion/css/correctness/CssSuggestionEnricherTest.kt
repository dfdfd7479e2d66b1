/*
 * Tests CssSuggestionEnricher, which puts an inline CSS suggestion into a copy of the file and
 * reports the problems found within the suggested text. enrich writes the CSS to a temporary
 * folder and opens it as a project file with an editor. It places the offset just past the caret
 * marker string. The enrichment returns the errors, the suggestion's range in the copy and the
 * copied file. The optional matched set is passed through to the enricher unchanged.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CssSuggestionEnricherTest {
  @TempDir
  lateinit var dir: File

  private fun enrich(text: String, caret: String, suggestion: String, matched: Set<Int>? = null): SuggestionEnricher.Enrichment {
    File(dir, "a.css").writeText(text)
    val project = Project(dir.path)
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(File(dir, "a.css"))!!)!!
    val editor = EditorFactory.getInstance().createEditor(file.fileDocument, project)
    // The caret string marks text, not a position, so the offset is the end of its first
    // occurrence. For "red;\n  " in the first test, it is found at 16 and has 7 characters, giving
    // 23.
    val offset = text.indexOf(caret) + caret.length
    return CssSuggestionEnricher(MLCompletionStringLiteralSupporter.EMPTY).enrich(editor, file, offset, suggestion, "", null, matched)
  }

  @Test
  fun `a CSS suggestion is checked in a copy of the file it goes into`() {
    val unknown = enrich("body {\n  color: red;\n  \n}\n", "red;\n  ", "colr: blue;")
    // Error ranges count from the start of the suggestion, so 0 to 4 covers "colr". The suggestion
    // range 23 to 34 is the caret offset plus the 11 characters of "colr: blue;".
    assertEquals(listOf(CorrectnessError(TextRange(0, 4), Severity.CRITICAL, "CssUnknownProperty")), unknown.errors)
    assertEquals(TextRange(23, 34), unknown.suggestionRange)
    assertTrue(unknown.fileWithSuggestion!!.text.startsWith("body {\n  color: red;\n  colr: blue; \n"))

    val zero = enrich("body {\n  \n}\n", "{\n  ", "margin: 0px;")
    // In "margin: 0px;", "margin: 0" takes indexes 0 to 8, so the unit "px" lies at 9 to 11;
    // without the unit, no error is reported.
    assertEquals(listOf(CorrectnessError(TextRange(9, 11), Severity.CRITICAL, "CssRedundantUnit")), zero.errors)
    assertEquals(emptyList(), enrich("body {\n  \n}\n", "{\n  ", "margin: 0;").errors)
  }

  @Test
  fun `problems outside the suggestion are not its errors`() {
    // the suggestion overwrites the color before it and the file has an unknown property of its own
    val enrichment = enrich("p {\n  colr: red;\n  color: red;\n  \n}\n", "red;\n  color: red;\n  ", "color: blue;")
    assertEquals(emptyList(), enrichment.errors)
  }

  @Test
  fun `closing characters the suggestion already matches are not doubled in the copy`() {
    // With matched set to {0}, the copy keeps only the suggestion's closing brace, not also the
    // file's own "}" after the caret.
    val enrichment = enrich("a {}\n", "a {", " float: up; }", matched = setOf(0))
    assertEquals("a { float: up; } \n", enrichment.fileWithSuggestion!!.text)
    // The invalid value is still reported once the brace is merged, so the check runs on the
    // merged copy.
    assertEquals(listOf("CssInvalidPropertyValue"), enrichment.errors.map { it.debugName })
  }
}
