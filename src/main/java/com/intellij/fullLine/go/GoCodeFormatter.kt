package com.intellij.fullLine.go

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultCodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Formats Go context for the model: the file's imports are its `import "path"` lines and the paths of its
 * `import ( ... )` blocks.
 */
class GoCodeFormatter(override val textFormatter: TextFormatter) : DefaultCodeFormatter() {
  override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> {
    // The block state carries across lines, so the lines must be consumed in order and only once,
    // which toList does.
    var inBlock = false
    // For example, the lines `import (`, `"fmt"`, `"os"` and `)` give the two elements "fmt" and
    // "os", quotes kept.
    return file.text.lineSequence().map { it.trim() }.filter { line ->
      when {
        // The opening line itself is dropped; only the lines inside the block are kept.
        line.startsWith("import (") -> false.also { inBlock = true }
        // The closing line is dropped too.
        inBlock && line.startsWith(")") -> false.also { inBlock = false }
        else -> inBlock && line.isNotEmpty() || line.startsWith("import ")
      }
    }.map { CodeFormatter.ImportElement(it) }.toList()
  }
}
