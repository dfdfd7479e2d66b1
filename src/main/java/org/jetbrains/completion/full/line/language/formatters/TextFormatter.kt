package org.jetbrains.completion.full.line.language.formatters

import org.jetbrains.completion.full.line.language.supporters.FormatterType

/**
 * Plain-text normalization of the context: [FormatterType.Trim] drops the trailing blanks of every line but the
 * last one (the caret's line keeps its blanks), [FormatterType.Indents] keeps the text as it is.
 */
class TextFormatter(private val type: FormatterType) {
  fun format(text: String): String = when (type) {
    FormatterType.Indents -> text
    FormatterType.Trim -> {
      // "a  \nb \n  c " becomes "a\nb\n  c ": the last line keeps the blanks the caret stands
      // after.
      val lines = text.split('\n')
      (lines.dropLast(1).map { it.trimEnd() } + lines.last()).joinToString("\n")
    }
  }
}
