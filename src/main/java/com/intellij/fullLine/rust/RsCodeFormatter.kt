package com.intellij.fullLine.rust

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultCodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Formats Rust context for the model: the `use` declarations of the file are its imports.
 */
class RsCodeFormatter(override val textFormatter: TextFormatter) : DefaultCodeFormatter() {
  /**
   * Only single-line declarations count, so a multi-line `use a::{` is skipped. "pub(crate) use"
   * does not match "pub use ".
   */
  override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> =
    file.text.lineSequence().map { it.trim() }.filter { (it.startsWith("use ") || it.startsWith("pub use ")) && it.endsWith(";") }
      .map { CodeFormatter.ImportElement(it) }.toList()
}
