/*
 * Holds a cell's text stream output as serializable data (its strings, execution count and stream
 * kind), plus a merged form that groups several such outputs. Both flatten to one space-joined
 * string for diffing and report the TEXT statistic key.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.execution.process.ProcessOutputType
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
data class JupyterTextOutputDataKey(
  val strings: List<String>,
  override val executionCount: Int?,
  val streamType: OutputType = OutputType.STDOUT
) : NotebookOutputDataKey, HasExecutionCount {
  override val contentForDiffing: String
    get() = strings.joinToString(" ")
  override val statisticKey: NotebookOutputKeyType
    get() = NotebookOutputKeyType.TEXT

  @Serializable
  enum class OutputType {
    STDOUT,
    STDERR;

    companion object {
      /**
       * The when is exhaustive, so a new entry needs its own branch here.
       */
      fun getProcessOutputType(outputType: OutputType): ProcessOutputType {
        return when (outputType) {
          STDOUT -> ProcessOutputType.STDOUT
          STDERR -> ProcessOutputType.STDERR
        }
      }
    }
  }
}

/** The text outputs of one cell, shown together as one text. */
data class JupyterMergedTextOutputDataKey(val textOutputs: List<JupyterTextOutputDataKey>) : NotebookOutputDataKey {
  /**
   * Joins each output's already space-joined text, so outputs ["a"] and ["b","c"] give "a b c".
   */
  override val contentForDiffing: String
    get() = textOutputs.joinToString(" ") { it.contentForDiffing }
  override val statisticKey: NotebookOutputKeyType
    get() = NotebookOutputKeyType.TEXT
}
