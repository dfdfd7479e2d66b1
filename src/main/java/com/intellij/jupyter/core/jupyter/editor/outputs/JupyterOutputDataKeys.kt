package com.intellij.jupyter.core.jupyter.editor.outputs

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/** An output that shows the execution count of the run that made it. */
interface HasExecutionCount {
  /**
   * Nullable: an output may come without a count.
   */
  val executionCount: Int?
}

/** The outputs of the cell [ordinal] of the editor's notebook. */
fun getOutputsForIndex(editor: Editor, ordinal: Int): JupyterOutputs? = editor.notebookOrNull?.getCellOrNull(ordinal)?.outputs

/**
 * The name of the format, lower-cased, goes into the image's description.
 */
enum class JupyterOutputImageFormats { PNG, JPEG }

/** An image output: its base64 data, format and the size its metadata asks for. */
data class JupyterImageOutputDataKey(val image: String, val format: JupyterOutputImageFormats, val size: Size?, override val executionCount: Int?)
  : NotebookOutputDataKey, HasExecutionCount {
  /**
   * The size in pixels the image is drawn at, per side.
   */
  data class Size(val width: Int, val height: Int)

  /**
   * Image outputs count as the same for diffing when their base64 data match, whatever size or
   * count they have.
   */
  override val contentForDiffing: Any get() = image
  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.IMAGE
}

/** A JSON output, shown as a tree. */
data class JupyterJsonDataKey(val json: String, override val executionCount: Int?) : NotebookOutputDataKey, HasExecutionCount {
  /**
   * Diffed by the pretty-printed text, so key order and spacing of the source JSON matter.
   */
  override val contentForDiffing: Any get() = json
  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.JSON

  /**
   * path("data") gives a missing node rather than null when there is no data field, and get on it
   * gives null, so a bundle without data or without an application/json entry yields null.
   */
  companion object {
    /** The application/json entry of an output's mime bundle. */
    fun extract(output: ObjectNode, executionCount: Int?): JupyterJsonDataKey? =
      output.path("data").get(MimeType.APPLICATION_JSON.mimeType)?.let { JupyterJsonDataKey(it.toPrettyString(), executionCount) }
  }
}

/** A markdown output, rendered. */
data class JupyterMarkdownOutputDataKey(val markdown: String) : NotebookOutputDataKey {
  override val contentForDiffing: Any get() = markdown
  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.MARKDOWN
}

/** An error output: the exception's type, value and traceback lines. */
data class JupyterErrorOutputDataKey(val exceptionType: String, val exceptionValue: String, val traceback: List<String>) : NotebookOutputDataKey {
  /**
   * Only the traceback takes part in diffing; exception type and value do not.
   */
  override val contentForDiffing: Any get() = traceback.joinToString("")
  /**
   * Counted as text output in statistics.
   */
  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.TEXT
}

/** Outputs that a browser shows (HTML, SVG, scripts, widgets), together. */
data class JupyterBrowserOutputDataKey(val info: JupyterWebOutputInfo, override val executionCount: Int?) : NotebookOutputDataKey, HasExecutionCount {
  /**
   * Diffed by the whole info, so a change in any gathered output or its index counts as a change.
   */
  override val contentForDiffing: Any get() = info
  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.HTML
}

/** Gives the key of display data that another plug-in shows its own way (e.g. a table), before the IDE's own kinds. */
interface NotebookDisplayOutputDataKeyExtractor {
  /**
   * isLastForCell and cellPointer let an extractor treat a cell's outputs as a group; returning
   * null leaves the data to the other kinds.
   */
  fun extractKey(editor: Editor, notebookFile: BackedNotebookVirtualFile?, data: DisplayDataContainer, executionCount: Int?,
                 cellPointer: NotebookIntervalPointer, isLastForCell: Boolean): NotebookOutputDataKey?

  companion object {
    // Implementations register under this name.
    val EP_NAME = ExtensionPointName<NotebookDisplayOutputDataKeyExtractor>("com.intellij.jupyter.notebookDisplayOutputDataKeyExtractor")
  }
}

/** Gives the key of stream output that another plug-in shows its own way (e.g. progress bars). */
interface NotebookStreamOutputDataKeyExtractor {
  /**
   * matchFound says whether this extractor claims the output; result is nullable, so a match can
   * come without a key.
   */
  class ExtractionResult(val matchFound: Boolean, val result: NotebookOutputDataKey?)

  fun extractKey(editor: Editor, cellPointer: NotebookIntervalPointer, output: JupyterOutput, isLastForCell: Boolean): ExtractionResult

  companion object {
    /**
     * Implementations register under this name.
     */
    val EP_NAME = ExtensionPointName<NotebookStreamOutputDataKeyExtractor>("com.intellij.jupyter.notebookStreamOutputDataKeyExtractor")
  }
}
