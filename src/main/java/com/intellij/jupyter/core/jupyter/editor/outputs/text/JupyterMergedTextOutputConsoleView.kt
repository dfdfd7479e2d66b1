/*
 * Shows all text outputs of a cell as one console and updates it incrementally. setContent walks
 * every string of every output with one running index and compares it with oldStrings from the
 * previous call. It prints only strings past that list or rewrites those that changed, then
 * flushes the text and saves the flattened strings for the next call.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.execution.process.ProcessOutputType
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterMergedTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.util.oldStrings
import com.intellij.jupyter.core.jupyter.editor.outputs.util.printLine
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.softwrap.EmptySoftWrapPainter

internal class JupyterMergedTextOutputConsoleView(
  notebookEditor: EditorImpl,
  parentComponent: MergedTextOutputComponent
) : JupyterOutputConsoleView<JupyterMergedTextOutputDataKey>(notebookEditor, parentComponent) {

  /**
   * Casts the parent's editor to EditorImpl, so any other EditorEx implementation fails here with
   * a ClassCastException.
   */
  override fun doCreateConsoleEditor(): EditorEx {
    return super.doCreateConsoleEditor().let {
      it as EditorImpl
    }
  }

  override fun setContent(outputDataKey: JupyterMergedTextOutputDataKey) {
    val old = oldStrings
    var index = 0

    outputDataKey.textOutputs.forEachIndexed { i, textOutput ->
      textOutput.strings.forEachIndexed { j, s ->
        if (old.size <= index) {
          val processOutputType = JupyterTextOutputDataKey.OutputType.getProcessOutputType(textOutput.streamType)
          val line = when {
            // Example: outputs ["a\n","b\n"] and ["c\n"] printed fresh become "a\n", "b" and
            // "\nc", so each output's trailing newline moves to the start of the next and the text
            // ends without one.
            j == 0 && i != 0 -> "\n" + if (j == textOutput.strings.size - 1) s.removeSuffix("\n") else s
            j == textOutput.strings.size - 1 -> s.removeSuffix("\n")
            else -> s
          }
          printLine(line, processOutputType)
        }
        else if (old[index] != s) {
          // A changed string is written after a carriage return so it replaces the current last
          // line rather than being appended, and it is printed without the newline trimming above.
          printLine("\r", ProcessOutputType.STDOUT) // clear last line
          printLine(s, JupyterTextOutputDataKey.OutputType.getProcessOutputType(textOutput.streamType))
        }
        index += 1
      }
    }

    ApplicationManager.getApplication().runWriteIntentReadAction {
      // hide soft wrap markers in the output editor
      (this.editor as? EditorImpl)?.softWrapModel?.setSoftWrapPainter(EmptySoftWrapPainter.INSTANCE)
      flushDeferredText()
    }
    // Only the first fill of an empty console scrolls to the top; later updates do not scroll
    // here.
    if (old.isEmpty()){
      scrollTo(0)
    }
    oldStrings = outputDataKey.textOutputs.flatMap { it.strings }
  }
}
