/*
 * Runs HtmlSuggestionEnricher on a suggestion inside a real HTML file and expects two critical
 * errors: a mismatched end tag and an unknown tag. Both ranges are counted from the suggestion's
 * first character, not from the document.
 */
package com.intellij.ml.inline.completion.html.correctness

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.html.HtmlStringLiteralSupporter
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class HtmlSuggestionEnricherTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `an HTML suggestion with a wrong end tag and an unknown tag`() {
    // The caret offset is 8: index 5 of the line break plus 3 lands after the two indenting
    // spaces.
    val text = "<div>\n  \n</div>\n"
    File(dir, "a.html").writeText(text)
    val project = Project(dir.path)
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(File(dir, "a.html"))!!)!!
    val editor = EditorFactory.getInstance().createEditor(file.fileDocument, project)
    val enrichment = HtmlSuggestionEnricher(HtmlStringLiteralSupporter())
      .enrich(editor, file, text.indexOf("\n  ") + 3, "<blink>x</blonk><b>y</b>", "", null)
    // In "<blink>x</blonk>", 'blonk' spans 10..15 and 'blink' spans 1..6. Comparing sets leaves
    // the order of the errors free.
    assertEquals(setOf(CorrectnessError(TextRange(10, 15), Severity.CRITICAL, "Wrong closing tag name 'blonk', expected 'blink'"),
                       CorrectnessError(TextRange(1, 6), Severity.CRITICAL, "HtmlUnknownTag")), enrichment.errors.toSet())
  }
}
