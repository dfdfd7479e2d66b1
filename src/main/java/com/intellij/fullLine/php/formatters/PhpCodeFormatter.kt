package com.intellij.fullLine.php.formatters

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultCodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Formats PHP context for the model: the `use` statements of the file are its imports.
 */
class PhpCodeFormatter(override val textFormatter: TextFormatter) : DefaultCodeFormatter() {
  /**
   * Only single-line use statements that end with ';' count. Indented trait uses inside a class
   * also match, because lines are trimmed first.
   */
  override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> =
    file.text.lineSequence().map { it.trim() }.filter { it.startsWith("use ") && it.endsWith(";") }.map { CodeFormatter.ImportElement(it) }.toList()
}
