package com.intellij.jupyter.core.editor

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/** The pointer that follows [cell] while this notebook editor's cells change. */
fun Editor.getIntervalPointer(cell: JupyterPsiCell): NotebookIntervalPointer? =
  if (NotebookCellLines.hasSupport(this)) NotebookIntervalPointerFactory.get(this).getForOrdinalIfExists(cell.interval.ordinal) else null
