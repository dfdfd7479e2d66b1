package com.intellij.jupyter.tables

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent

/**
 * Makes the view of a table output: a table component that registers its table and shows it, read from the live frame when
 * the notebook has a kernel session, else from the output's text.
 */
class JupyterTableOutputComponentFactory : NotebookOutputComponentFactory {
  override fun createComponent(editor: EditorImpl, outputs: List<NotebookOutputDataKey>): NotebookOutputComponentFactory.CreatedComponent? {
    // Only the first output is checked; when it is not a table key, no component is made.
    val key = outputs.first() as? JupyterTableOutputDataKey ?: return null
    val component = JupyterTableOutputComponent(editor)
    // The table's view comes into its panel later: the output is laid out again with it.
    component.addData(editor, key, true, outputs.size == 1, object : ContainerAdapter() {
      override fun componentAdded(e: ContainerEvent) = component.revalidate()
    })
    return NotebookOutputComponentFactory.CreatedComponent(component)
  }
}
