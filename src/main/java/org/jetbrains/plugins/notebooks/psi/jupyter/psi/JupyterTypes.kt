package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.psi.tree.IElementType

/** The token types of a notebook's text: cell marker lines, cell magics, and any other text. */
object JupyterTypes {
  /** A "#%%" line of a code cell (with any header such as " sql"), its line break included. */
  @JvmField val CODE_MARKER = IElementType("CODE_MARKER", JupyterLanguage)
  /** The "#%% md" line of a markdown cell. */
  @JvmField val MARKDOWN_MARKER = IElementType("MARKDOWN_MARKER", JupyterLanguage)
  /** The "#%% raw" line of a raw cell. */
  @JvmField val RAW_MARKER = IElementType("RAW_MARKER", JupyterLanguage)
  /** A "%%name" cell magic at the start of a line, e.g. "%%bash". */
  @JvmField val CELL_MAGIC = IElementType("CELL_MAGIC", JupyterLanguage)
  /** Any other text, one line at a time. */
  @JvmField val ANY = IElementType("ANY", JupyterLanguage)
}
