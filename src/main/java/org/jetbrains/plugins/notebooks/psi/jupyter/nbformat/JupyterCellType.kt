package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookCellType

/**
 * Ordinals double as lexer states, so reordering or inserting entries changes what stored states
 * mean.
 */
enum class JupyterCellType : NotebookCellType {
  RAW,
  MARKDOWN,
  SQL,
  DATA_INPUT,
  DATA_WRANGLER,
  CODE_OR_MAGIC,
  CODE,
  MAGIC,
  UNDEFINED,
  HEADING, // code cell with `#%% heading` marker
  HTML; // code cell with `#%% html` marker

  override fun getOrdinal(): Int = ordinal

  companion object {
    fun valueOfOrNull(name: String): JupyterCellType? = entries.firstOrNull { it.name == name }
  }
}
