package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterMergedTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.console.TextOutputComponentBase
import com.intellij.openapi.editor.impl.EditorImpl

/** The output view of a cell's text outputs, shown together in one console. */
internal class MergedTextOutputComponent(editor: EditorImpl) : TextOutputComponentBase<JupyterMergedTextOutputDataKey>(editor) {
  /**
   * The console shows the merged text of every output in the key; its height counts newlines
   * across all strings, e.g. "a\n" and "b\n" give 2 lines.
   */
  override fun createConsoleView(): JupyterOutputConsoleView<JupyterMergedTextOutputDataKey> = JupyterMergedTextOutputConsoleView(editor, this)

  /** As many lines as the text has, at least one. */
  override fun getPreferredLinesCount(): Int =
    (currentData?.textOutputs?.sumOf { output -> output.strings.sumOf { s -> s.count { it == '\n' } } } ?: 0).coerceAtLeast(1)
}
