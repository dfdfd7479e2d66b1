/*
 * Checks where OCMultilineSupporter allows a multiline inline suggestion in C++. The caret is
 * written as | in the text and removed from the document. Its index becomes the offset whose PSI
 * element is passed along with the document.
 */
package com.intellij.ml.inline.completion.cpp

import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiUtilCore
import host.createPsiFile
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class OCMultilineSupporterTest {
  /** Whether a multiline suggestion fits at the `|` of a C++ file. */
  private fun suitable(text: String): Boolean {
    val document = DocumentImpl(text.replace("|", ""))
    val file = createPsiFile(Project("/tmp"), "a.cpp", document, null)
    // The index in the marked text equals the offset in the stripped text, because nothing before
    // the only | changes.
    val offset = text.indexOf('|')
    return OCMultilineSupporter().isMultilineSuitable(PsiUtilCore.getElementAtOffset(file, offset), document, offset)
  }

  @Test
  fun `multiline fits at the end of a body, between declarations and in an empty body, not inside a body`() {
    assertEquals(true, suitable("void f() {\n  g();\n  |\n}\n"))
    assertEquals(true, suitable("int x;\n|\nint y;\n"))
    // A caret in an empty parameter list is accepted when the body is empty, but refused when the
    // body already holds a statement.
    assertEquals(true, suitable("void f(|) {}\n"))
    assertEquals(false, suitable("void f(|) {\n  g();\n}\n"))
    // A blank line between two statements is refused, while the same kind of line after the last
    // statement is accepted.
    assertEquals(false, suitable("void f() {\n  g();\n  |\n  h();\n}\n"))
  }
}
