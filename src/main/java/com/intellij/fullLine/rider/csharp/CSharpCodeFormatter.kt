package com.intellij.fullLine.rider.csharp

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultCodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Formats C# context for the model: the `using` directives of the file are its imports.
 */
class CSharpCodeFormatter(override val textFormatter: TextFormatter) : DefaultCodeFormatter() {
  /**
   * Any trimmed line of the form "using ...;" counts, including indented directives inside a
   * namespace and "using static" ones.
   */
  override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> =
    file.text.lineSequence().map { it.trim() }.filter { it.startsWith("using ") && it.endsWith(";") }.map { CodeFormatter.ImportElement(it) }.toList()
}
