package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Creates the variables view for the notebooks of its kernel language. */
interface NotebookVarsToolWindowPanelProvider {
  /**
   * Providers are asked in the order of the extension list; the first one that returns true
   * creates the view.
   */
  fun isAvailable(project: Project, file: BackedNotebookVirtualFile): Boolean

  fun createPanel(project: Project, file: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel

  companion object {
    /**
     * The providers registered under this name. When none of them takes a notebook,
     * getAvailableToolWindowPanel throws.
     */
    val EP_NAME: ExtensionPointName<NotebookVarsToolWindowPanelProvider> =
      ExtensionPointName("com.intellij.jupyter.notebookVarsToolWindowPanelProvider")

    /** The view of the first provider that takes the notebook. */
    fun getAvailableToolWindowPanel(project: Project, file: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel =
      EP_NAME.extensionList.firstOrNull { it.isAvailable(project, file) }?.createPanel(project, file)
      ?: error("No variables view for ${file.file.name}")
  }
}
