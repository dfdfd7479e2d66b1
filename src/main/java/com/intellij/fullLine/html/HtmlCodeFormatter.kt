package com.intellij.fullLine.html

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultCodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Formats HTML context for the model; HTML has no imports.
 */
class HtmlCodeFormatter(override val textFormatter: TextFormatter) : DefaultCodeFormatter() {
  /**
   * Always empty, whatever the file holds, including script or link tags.
   */
  override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> = emptyList()
}
