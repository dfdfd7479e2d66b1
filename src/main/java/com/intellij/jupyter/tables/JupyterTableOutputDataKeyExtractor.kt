/*
 * Decides whether a cell output becomes a table view. The output must have HTML with a dataframe
 * table, some registered table provider must parse it, and its cell must still exist. The key then
 * carries both the HTML and the plain-text forms of the output.
 */
package com.intellij.jupyter.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.NotebookDisplayOutputDataKeyExtractor
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.Editor
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.api.DSTableText

/**
 * Gives a table key to a cell output that holds a table of a kind some table provider reads (a
 * pandas DataFrame shows as an HTML table of class "dataframe").
 */
class JupyterTableOutputDataKeyExtractor : NotebookDisplayOutputDataKeyExtractor {
  override fun extractKey(editor: Editor, notebookFile: BackedNotebookVirtualFile?, data: DisplayDataContainer, executionCount: Int?,
                          cellPointer: NotebookIntervalPointer, isLastForCell: Boolean): NotebookOutputDataKey? {
    val html = data.getAsString(MimeType.TEXT_HTML.mimeType) ?: return null
    // A cheap regex check runs first so the providers only parse dataframe tables; it matches, for
    // example, <table border="1" class="dataframe">.
    if (!DATA_FRAME_TABLE.containsMatchIn(html)) return null
    // Providers are tried in extension order, and the first one whose static parse does not throw
    // is taken.
    val provider = DSTableDataManager.EP_NAME.extensionList.firstOrNull {
      runCatching { it.parseStaticTableToFrameInfo(html) }.isSuccess
    } ?: return null
    // A cell pointer that no longer resolves to a cell gives no key.
    val ordinal = cellPointer.get()?.ordinal ?: return null
    val plainText = data.getAsString(MimeType.TEXT_PLAIN.mimeType).orEmpty()
    // Outputs without a text/plain form carry an empty plain text.
    return JupyterTableOutputDataKey(DSTableText(html, plainText), executionCount, provider.type, ordinal, false)
  }

  private companion object {
    val DATA_FRAME_TABLE = Regex("<table\\b[^>]*class=\"dataframe\"")
  }
}
