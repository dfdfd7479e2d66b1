/*
 * Header vocabulary for `#%%` cell markers: each token is the word written after the marker, and
 * each suffix adds the separating space, so CELL_MARKER plus SQL_CELL_SUFFIX gives "#%% sql".
 */
package org.jetbrains.plugins.notebooks.psi.jupyter.lexer

object JupyterNotebookCellHeader {
  const val CELL_MARKER = "#%%"
  const val RAW_CELL_TOKEN = "raw"
  const val MARKDOWN_CELL_TOKEN = "md"
  const val SQL_CELL_TOKEN = "sql"
  const val HEADING_CELL_TOKEN = "heading"
  const val HTML_CELL_TOKEN = "html"
  const val DATA_INPUT_CELL_TOKEN = "data_input"
  const val DATA_WRANGLER_CELL_TOKEN = "data_wrangler"

  /**
   * The single leading space matches the one character extractHeaderText skips after the marker.
   */
  const val RAW_CELL_SUFFIX = " $RAW_CELL_TOKEN"
  const val MARKDOWN_CELL_SUFFIX = " $MARKDOWN_CELL_TOKEN"
  const val SQL_CELL_SUFFIX = " $SQL_CELL_TOKEN"
  const val HEADING_CELL_SUFFIX = " $HEADING_CELL_TOKEN"
  const val HTML_CELL_SUFFIX = " $HTML_CELL_TOKEN"
  const val DATA_INPUT_CELL_SUFFIX = " $DATA_INPUT_CELL_TOKEN"
  const val DATA_WRANGLER_CELL_SUFFIX = " $DATA_WRANGLER_CELL_TOKEN"
}
