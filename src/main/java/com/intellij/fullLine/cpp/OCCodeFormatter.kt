package com.intellij.fullLine.cpp

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultCodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Formats C/C++ context for the model: the `#include` directives of the file are its imports.
 */
class OCCodeFormatter(override val textFormatter: TextFormatter) : DefaultCodeFormatter() {
  /**
   * Text-based: every trimmed line that starts with #include counts, and the trimmed line is the
   * element. For example, "  #include <vector>" gives "#include <vector>".
   */
  override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> =
    file.text.lineSequence().map { it.trim() }.filter { it.startsWith("#include") }.map { CodeFormatter.ImportElement(it) }.toList()
}
