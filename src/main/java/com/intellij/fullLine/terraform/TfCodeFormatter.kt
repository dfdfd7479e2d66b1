/*
 * Formats Terraform code with the default formatter's behavior, using the text formatter supplied
 * by the caller.
 */
package com.intellij.fullLine.terraform

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultCodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

class TfCodeFormatter(override val textFormatter: TextFormatter) : DefaultCodeFormatter() {
  /**
   * Reports no import elements for any file, whatever its contents.
   */
  override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> = emptyList()
}
