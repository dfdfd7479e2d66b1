package com.intellij.jupyter.core.editor.utils

import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell

/** The notebook cell behind a cell view, while the cell exists. */
fun EditorCell.getJupyterCell(): JupyterCell? = intervalPointer.get()?.let { editor.notebookOrNull?.getCellOrNull(it.ordinal) }
