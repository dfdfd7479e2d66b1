package org.jetbrains.completion.full.line.language

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Turns the code before the caret into the text the model continues.
 */
interface CodeFormatter {
  val textFormatter: TextFormatter

  /** The file's imports, which the model is given before the code. */
  fun importElements(file: PsiFile): List<ImportElement>

  /**
   * offset is the caret's offset in the file's text; the result ends at the caret.
   */
  fun format(file: PsiFile, offset: Int): String

  /**
   * The text is matched literally against the code before the caret.
   */
  class ImportElement(val text: String)
}
