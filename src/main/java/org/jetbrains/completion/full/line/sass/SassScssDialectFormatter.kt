package org.jetbrains.completion.full.line.sass

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultCodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Formats Sass and SCSS context for the model: the `@use`, `@forward` and `@import` rules of the file are its imports.
 */
class SassScssDialectFormatter(override val textFormatter: TextFormatter) : DefaultCodeFormatter() {
  override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> =
    file.text.lineSequence().map { it.trim() }.filter { line -> listOf("@use ", "@forward ", "@import ").any { line.startsWith(it) } }
      .map { CodeFormatter.ImportElement(it) }.toList()
}
