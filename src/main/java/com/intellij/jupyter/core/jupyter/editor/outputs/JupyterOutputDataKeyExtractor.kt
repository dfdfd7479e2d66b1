/*
 * Turns the stored outputs of a Jupyter code cell into the list of output data keys the notebook
 * editor renders. Each output first goes through Swing-side extraction: registered display or
 * stream extensions, then built-in image, JSON, plain text, markdown, stream text and error keys.
 * Any output that yields no Swing key is offered to a JupyterDataKeyCollector, which may turn it
 * into a browser key. After the loop the collector is called once more with null, which can append
 * one trailing browser key, and the finished list is reported to the feature collector before it
 * is returned.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterDSettingsMarkdownRenderMode
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterDataKeyCollector
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterExecuteResultOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.editor.Editor

class JupyterOutputDataKeyExtractor : NotebookOutputDataKeyExtractor {
  /**
   * Returns null for non-Jupyter editors and non-code cells, so callers can tell "not handled
   * here" apart from the empty list that extractImpl returns for a handled cell with no outputs.
   */
  override fun extract(editor: Editor, interval: NotebookCellLines.Interval): List<NotebookOutputDataKey>? {
    if (!editor.isJupyter) return null
    if (interval.type != NotebookCellLines.CellType.CODE) return null
    return extractImpl(editor, interval)
  }

  /**
   * The execution count is attached only when the output is an execute result; display data and
   * the trailing null call get a null count.
   */
  private fun JupyterWebOutputInfo.toResult(result: MutableList<NotebookOutputDataKey>, jupyterOutput: JupyterOutput?) {
    val jupyterExecuteResultOutput = jupyterOutput as? JupyterExecuteResultOutput
    result.add(JupyterBrowserOutputDataKey(this, jupyterExecuteResultOutput?.executionCount))
  }

  private fun extractImpl(editor: Editor, interval: NotebookCellLines.Interval): List<NotebookOutputDataKey> {
    // A cell with no output data gives an empty list rather than null.
    val data = getOutputsForIndex(editor, interval.ordinal) ?: return emptyList()
    val outputs = data.outputs
    val result = mutableListOf<NotebookOutputDataKey>()

    val webKeyCollector = JupyterDataKeyCollector()
    // The pointer is created once per extraction and shared by every output's Swing extraction.
    val cellPointer = NotebookIntervalPointerFactory.get(editor).create(interval)
    outputs.forEachIndexed { outputIndex, jupyterOutput ->
      extractOutputDataKeysForSwingTypes(editor, cellPointer, jupyterOutput, outputIndex == outputs.size - 1)?.let {
        result += it
        return@forEachIndexed
      }

      webKeyCollector.createOutputInfo(Pair(jupyterOutput, outputIndex), interval, editor)?.let { outputInfo ->
        outputInfo.toResult(result, jupyterOutput)
      }
    }

    // This extra call with null runs after all outputs, so any info it returns lands after the
    // per-output keys.
    webKeyCollector.createOutputInfo(null, interval, editor)?.let { outputInfo ->
      outputInfo.toResult(result, null)
    }

    // Runs only after every key has been added, so it sees the complete set of output types for
    // the cell.
    JupyterFeatureCollectorManager.getInstance().collectOutputTypes(editor, result)

    return result
  }

  private fun extractOutputDataKeysForSwingTypes(
    editor: Editor,
    cellPointer: NotebookIntervalPointer,
    output: JupyterOutput,
    isLastForCell: Boolean,
  ): NotebookOutputDataKey? {
    when (output) {
      is JupyterDisplayDataOutput -> {
        val data = output.data

        if (data.has(MimeType.WIDGET_VIEW.mimeType)) {
          // Skip widget views whose model is already known to the comm storage.

          val notebookFile = editor.getNotebookFileOrNull()
          val commStorage = notebookFile?.let { CommStorage.getOrInit(it) }

          val widgetModel = data.getAsJsonNode(MimeType.WIDGET_VIEW.mimeType)
          val modelId = (widgetModel?.get("model_id")) as? TextNode
          // The output is dropped only when model_id is a text node and the storage holds that id;
          // a missing or non-text model_id, or no notebook file (storage null, so the check is not
          // true), falls through to normal handling.
          if (modelId?.textValue() != null && commStorage?.contains(modelId.textValue()) == true) return null
        }

        // The count is read only when this display output is also an execute result; otherwise it
        // is null.
        val executionCount = (output as? JupyterExecuteResultOutput)?.executionCount
        // Registered extensions take priority; built-in detection runs only when none of them
        // returns a key.
        return extractDisplayKeyByExternalProvider(executionCount, editor, cellPointer, isLastForCell, data)
               ?: detectSwingOutputRepresentation(executionCount, data, output.metadata)
      }
      is JupyterStreamOutput -> {
        val result = extractStreamKeyByExternalProvider(editor, cellPointer, output, isLastForCell)
        // An extension's result is used only if it reports a match; otherwise the stream text
        // becomes a text key with no execution count, marked STDERR when the stream name is
        // "stderr" and STDOUT for any other name.
        return if(result != null && result.matchFound) result.result else asTextOutputDataKey(output.text, null, output.name == "stderr")
      }
      is JupyterErrorOutput -> return asErrorOutputDataKey(output)
      else -> return null
    }
  }

  /**
   * Only the first acceptable non-widget mime type is mapped; if its branch gives null, later mime
   * types are not tried and the caller falls back to web handling. The when has no else, so every
   * MimeType constant needs a branch here.
   */
  private fun detectSwingOutputRepresentation(executionCount: Int?, data: DisplayDataContainer, metadata: JupyterMetadata): NotebookOutputDataKey? {
    val mimeTypes: List<String> = data.items.toList()
    val firstSupportedType = MimeType.getFirstAcceptableMimeTypeNotWidget(mimeTypes) ?: return null
    val mimeType = firstSupportedType.mimeType
    return when (firstSupportedType) {
      MimeType.GIF -> null
      MimeType.IMAGE_JPG -> data.getAsString(mimeType)?.let {
        JupyterImageOutputDataKey(
          it,
          JupyterOutputImageFormats.JPEG,
          getImageSizeFromMetadata(metadata, MimeType.IMAGE_JPG),
          executionCount
        )
      }
      MimeType.IMAGE_PNG -> data.getAsString(mimeType)?.let {

        // Animated PNG data (containing an "acTL" chunk) is not shown as an image
        if (it.contains("acTL")) null
        else JupyterImageOutputDataKey(
          it,
          JupyterOutputImageFormats.PNG,
          getImageSizeFromMetadata(metadata, MimeType.IMAGE_PNG),
          executionCount
        )
      }
      MimeType.IMAGE_SVG -> null
      MimeType.APPLICATION_JAVASCRIPT -> null
      // Passes the container's whole JSON, not just the value stored under the chosen type.
      MimeType.APPLICATION_JSON -> {
        JupyterJsonDataKey.extract(data.json, executionCount)
      }
      MimeType.EMPTY -> null
      MimeType.UNKNOWN -> null
      MimeType.LATEX -> null
      MimeType.DEBUG -> null
      MimeType.TEXT_PLAIN -> {
        // Plain text is read as a list of lines; if that read gives null, no key is made.
        val lines = data.getAsMultiline(mimeType)
        lines?.let { asTextOutputDataKey(it, executionCount) }
      }
      MimeType.TEXT_HTML -> null
      MimeType.TEXT_MARKDOWN -> {
        // This return leaves the whole function, matching the null that other branches produce
        // through let.
        val mdText = data.getAsString(mimeType) ?: return null
        // In NOTEBOOK_CEF render mode markdown is left to web rendering; in any other mode it
        // becomes a Swing markdown key.
        val isCefRendering = JupyterSettings.getInstance().markdownRenderMode == JupyterDSettingsMarkdownRenderMode.NOTEBOOK_CEF
        return if (isCefRendering) null else JupyterMarkdownOutputDataKey(mdText)
      }
      MimeType.GEO_JSON -> null
      MimeType.VDOM_PATTERN -> null
      MimeType.VND_PATTERN -> null
      MimeType.WIDGET_VIEW -> null
    }
  }

  /**
   * Reads the metadata object stored under the type's mime string, e.g. width 640.0 and height
   * 480.7 give Size(640, 480) because toInt truncates; if either dimension is missing, the whole
   * size is null.
   */
  private fun getImageSizeFromMetadata(metadata: JupyterMetadata, type: MimeType): JupyterImageOutputDataKey.Size? {
    val mimeType = type.mimeType
    val sizeObject = metadata.getObject(mimeType) ?: return null
    return JupyterImageOutputDataKey.Size(sizeObject.getDouble("width")?.toInt() ?: return null,
                                          sizeObject.getDouble("height")?.toInt() ?: return null)
  }

  private fun extractDisplayKeyByExternalProvider(executionCount: Int?,
                                                  editor: Editor,
                                                  cellPointer: NotebookIntervalPointer,
                                                  isLastForCell: Boolean,
                                                  data: DisplayDataContainer): NotebookOutputDataKey? {

    // The lazy value is evaluated when the first extension is asked, then reused for the rest;
    // with no extensions registered the file lookup never happens. It may be null when the editor
    // has no virtual file or takeIfBacked gives null.
    val notebookFile by lazy { editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } }
    // The sequence asks extensions one by one in list order and stops at the first non-null key.
    return NotebookDisplayOutputDataKeyExtractor.EP_NAME.extensionList
      .asSequence()
      .mapNotNull { it.extractKey(editor, notebookFile, data, executionCount, cellPointer, isLastForCell) }
      .firstOrNull()
  }

  /**
   * Extensions are asked in list order until one reports a match; null is returned when none does.
   */
  private fun extractStreamKeyByExternalProvider(editor: Editor, cellPointer: NotebookIntervalPointer, output: JupyterOutput, isLastForCell: Boolean): NotebookStreamOutputDataKeyExtractor.ExtractionResult? {
    return NotebookStreamOutputDataKeyExtractor.EP_NAME.extensionList
      .asSequence()
      .map { it.extractKey(editor, cellPointer, output, isLastForCell) }
      .filter { it.matchFound }
      .firstOrNull()
  }

  private fun asTextOutputDataKey(lines: List<String>, executionCount: Int?, isErrorStream: Boolean = false): JupyterTextOutputDataKey {
    return JupyterTextOutputDataKey(lines, executionCount, if (isErrorStream) JupyterTextOutputDataKey.OutputType.STDERR else JupyterTextOutputDataKey.OutputType.STDOUT)
  }

  private fun asErrorOutputDataKey(output: JupyterErrorOutput): JupyterErrorOutputDataKey {
    val exceptionType = output.ename
    val exceptionValue = output.evalue
    // Appends a newline to every traceback line except the last, e.g. ["a", "b", "c"] becomes
    // ["a\n", "b\n", "c"]; an empty traceback stays empty.
    val traceback = output.traceback.mapIndexed { index, s -> if (index != output.traceback.size - 1) "$s\n" else s }

    return JupyterErrorOutputDataKey(exceptionType, exceptionValue, traceback)
  }
}
