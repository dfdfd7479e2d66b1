package com.intellij.ml.inline.completion.web.xml

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiUtilCore
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class XmlPipelineConfiguratorTest {
  @TempDir
  lateinit var dir: File

  /** Parameters of a completion at the `|` of [text] in an HTML file. */
  private fun parameters(text: String): MLCompletionParameters {
    val io = File(dir, "${text.hashCode()}.html").apply { writeText(text.replace("|", "")) }
    val project = Project(dir.path)
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(io)!!)!!
    val editor = EditorFactory.getInstance().createEditor(file.fileDocument, project)
    val offset = text.indexOf('|')
    editor.caretModel.moveToOffset(offset)
    val request = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest()!!
    return MLCompletionParameters(editor, file, offset, PsiUtilCore.getElementAtOffset(file, offset), false, request, true, file.language, null)
  }

  private fun transform(parameters: MLCompletionParameters, suggestion: String): String =
    XmlPipelineConfigurator.configure(parameters).transformers.custom.sortedBy { it.order }
      .fold(RawMLCompletionProposal(suggestion, 1.0)) { proposal, transformer -> transformer.transformRaw(proposal) }.suggestion

  @Test
  fun `XML proposals lose the end tag the line already has and a dangling bracket`() {
    val inClosedTag = parameters("<p><span>A|</span></p>\n")
    assertEquals("bc", transform(inClosedTag, "bc</span>"))
    assertEquals("bc", transform(inClosedTag, "bc</span"))
    assertEquals("b <i>c</i>", transform(parameters("<p>\n  <b>|\n</p>\n"), "b <i>c</i></"))
  }

  @Test
  fun `a bracket after the caret rejects a proposal only outside XML`() {
    val proposal = RawMLCompletionProposal("x", 1.0)
    assertTrue(XmlPipelineConfigurator.configure(parameters("<p><span>A|</span></p>\n")).filters.single().checkRaw(proposal))
    assertFalse(XmlPipelineConfigurator.configure(parameters("text | -> more\n")).filters.single().checkRaw(proposal))
  }
}
