// Stand-in for the notebook UI layer's data context: the notebook editor of an action's context.
package com.intellij.notebooks.visualization.context

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

object NotebookDataContext {
  /** The context's editor when it shows a notebook (.ipynb). */
  fun getNotebookEditor(dataContext: DataContext): Editor? =
    CommonDataKeys.EDITOR.getData(dataContext)?.takeIf { it.virtualFile?.extension == "ipynb" }
}
