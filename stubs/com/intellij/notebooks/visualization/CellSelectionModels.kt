// Stand-in for the notebook UI layer's cell selection accessor in its function form.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor

fun Editor.getCellSelectionModel(): NotebookCellSelectionModel? = cellSelectionModel
