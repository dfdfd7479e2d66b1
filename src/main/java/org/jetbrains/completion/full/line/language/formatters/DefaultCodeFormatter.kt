package org.jetbrains.completion.full.line.language.formatters

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter

/**
 * The imports that are not already in the text before the caret, one a line, then the text before the caret.
 */
abstract class DefaultCodeFormatter : CodeFormatter {
  override fun format(file: PsiFile, offset: Int): String {
    val before = file.text.substring(0, offset)
    // An import is left out when its text occurs anywhere before the caret, not only as a whole
    // line.
    val imports = importElements(file).map { it.text }.filter { it !in before }
    // Imports first, one per line, then the code; the text formatter applies to all of it.
    return textFormatter.format((imports + before).joinToString("\n"))
  }
}
