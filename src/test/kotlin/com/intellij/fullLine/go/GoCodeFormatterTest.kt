/*
 * Checks that the Go formatter collects imports from both single-line imports and import blocks,
 * and puts them ahead of the text before the caret.
 */
package com.intellij.fullLine.go

import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.FormatterType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GoCodeFormatterTest {
  @Test
  fun `imports of single lines and blocks come first unless they are already before the caret`() {
    val editor = testEditor("package main\n\nfunc f() {\n\tx := <caret>\n}\n\nimport \"os\"\nimport (\n\t\"fmt\"\n\n\tio \"io\"\n)\n", "main.go")
    val file = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!
    val formatter = GoCodeFormatter(TextFormatter(FormatterType.Indents))
    // Block entries are listed one per spec, without the import keyword or parentheses, and the
    // blank line inside the block is dropped.
    assertEquals(listOf("import \"os\"", "\"fmt\"", "io \"io\""), formatter.importElements(file).map { it.text })
    // The formatted context stops at the caret; the imports come first because all of them lie
    // after it.
    assertEquals("import \"os\"\n\"fmt\"\nio \"io\"\npackage main\n\nfunc f() {\n\tx := ", formatter.format(file, editor.caretModel.offset))
  }
}
