/*
 * Checks which closing text the HTML enclosures supporter reports as missing once a suggestion is
 * placed at a caret. The helper writes the marked text, without its `|`, to an HTML file in a
 * temporary directory. It loads that file as PSI and opens an editor on it. It then builds a
 * proposals context at the marker's offset and joins the texts of the missing closing components
 * in the order returned. The kit wires together the same HTML supporters that the assertions rely
 * on.
 */
package com.intellij.ml.inline.completion.html

import com.intellij.ml.inline.completion.html.utils.HtmlMultilineSupporter
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageSettings
import com.intellij.ml.inline.completion.impl.kit.MidLineInvocationPolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class HtmlEnclosuresSupporterTest {
  /**
   * JUnit injects a fresh temporary directory before each test, so files from one test never reach
   * another.
   */
  @TempDir
  lateinit var dir: File

  /** The HTML kit's parts as the full-line HTML supporter puts them together. */
  private val kit = object : MLCompletionLanguageKitBase() {
    override val languageSettings = object : MLCompletionLanguageSettings {
      override val multilinePolicy = MultilinePolicyType.SUITABLE
      override val muteFilters = false
      override val midLineInvocationPolicy = MidLineInvocationPolicy.STRICT
      override val minLengthForNotValuableFilter = 0
      override val filterModelState = FilterModelState.UseDefault
    }
    // Typed as the general supporter interface, so the test calls the enclosures through the same
    // type that the engine sees.
    override val enclosures: MLCompletionEnclosuresSupporter = HtmlEnclosuresSupporter()
    override val multilineSupporter = HtmlMultilineSupporter()
    override val stringLiteralSupporter = HtmlStringLiteralSupporter()
  }

  private fun closers(text: String, suggestion: String): String {
    // The file is named by the text's hash, so different sample texts land in different files. In
    // "<body>\n  |\n</body>\n" the marker sits at index 9.
    val io = File(dir, "${text.hashCode()}.html").apply { writeText(text.replace("|", "")) }
    val project = Project(dir.path)
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(io)!!)!!
    val editor = EditorFactory.getInstance().createEditor(file.fileDocument, project)
    // The marker's index in the marked text is also the caret offset in the written text, because
    // nothing before the marker was removed.
    val context = MLCompletionProposalsContext(kit, editor, text.indexOf('|'), file)
    // Only the texts are concatenated, so the expected strings also fix the order of the closers.
    return kit.enclosures.getMissingClosingComponents(context, RawMLCompletionProposal(suggestion, 1.0)).joinToString("") { it.text }
  }

  @Test
  fun `an HTML suggestion gets the end tags and brackets it leaves open`() {
    // Inner elements close first: span before div.
    assertEquals("</span></div>", closers("<body>\n  |\n</body>\n", "<div class=\"a\"><span>text"))
    // Void elements such as br and img, and a p that was never closed, need no closers here.
    assertEquals("", closers("<body>\n  |\n</body>\n", "<p>one<br><img src=\"a.png\">"))
    // An open attribute value first gets its quote, then the tag's closing bracket.
    assertEquals("\">", closers("<body>\n  |\n</body>\n", "<a href=\"x"))
    // The quote and bracket of the open tag come first, then the end tag of the enclosing div. The
    // a element itself gets no end tag.
    assertEquals("\"></div>", closers("<body>\n  |\n</body>\n", "<div><a href=\"x"))
  }
}
