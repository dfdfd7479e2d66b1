/*
 * Supplies and implements the Python variables view. The provider offers the panel only for
 * notebooks that have a Python Jupyter PSI file. The panel fills a read-only table of name, type
 * and value from the kernel. Each rebuild cancels the previous load, reads the variables on a
 * pooled thread, caches them in JupyterRuntimeEnvService, and fills the table on the EDT. A
 * failure replaces the table with a message.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.python.debugger.PyDebugValue
import java.util.concurrent.Future
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableModel

/** The variables view of Python notebooks. */
class JupyterPyVarsToolWindowPanelProvider : NotebookVarsToolWindowPanelProvider {
  override fun isAvailable(project: Project, file: BackedNotebookVirtualFile): Boolean =
    PythonVariablesUtil.getPythonJupyterPsiFile(project, file.file) != null

  override fun createPanel(project: Project, file: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel = JupyterPyVarsToolWindowPanel(project, file)
}

/** The kernel's variables of one notebook: name, type and value of each, read from the kernel through its frame accessor. */
class JupyterPyVarsToolWindowPanel(private val project: Project, private val file: BackedNotebookVirtualFile) : JupyterVarsToolWindowPanel() {
  private val frameAccessor = JupyterVarsFrameAccessor(project, file)
  private val model = object : DefaultTableModel(arrayOf<Any>(JupyterBundle.message("jupyter.variables.column.name"), JupyterBundle.message("jupyter.variables.column.type"),
                                                              JupyterBundle.message("jupyter.variables.column.value")), 0) {
    override fun isCellEditable(row: Int, column: Int): Boolean = false
  }
  private val content = JScrollPane(JTable(model))
  private var loading: Future<*>? = null

  /** The variables are read on a pooled thread, as the debugger's trees load theirs; the table shows them once they are in. */
  override fun rebuildView() {
    // Interrupts a load that is still running, so a new rebuild does not race an old one on the
    // kernel.
    loading?.cancel(true)
    emptyText.text = JupyterBundle.message("jupyter.variables.loading")
    loading = ApplicationManager.getApplication().executeOnPooledThread {
      val variables = try {
        // The cache is updated only when the kernel returned a list. A null result leaves the
        // previously cached list in place.
        frameAccessor.loadValuesState()?.also { project.service<JupyterRuntimeEnvService>().setXValueChildrenList(file.file, it) }
      }
      catch (e: Exception) {
        ApplicationManager.getApplication().invokeLater { showMessage(JupyterBundle.message("jupyter.variables.failed.to.load", e.message ?: e.toString())) }
        return@executeOnPooledThread
      }
      // Runs on the pooled thread. Entries that are not PyDebugValue are skipped, and a null list
      // gives no rows. For example, 3 entries of which one is another kind of XValue give 2 rows.
      val rows = (0 until (variables?.size() ?: 0)).mapNotNull { variables!!.getValue(it) as? PyDebugValue }
      ApplicationManager.getApplication().invokeLater {
        // Old rows are cleared first so the table shows only the latest read.
        model.rowCount = 0
        rows.forEach { model.addRow(arrayOf<Any?>(it.name, it.type, it.value)) }
        // Puts the table back if an earlier failure removed it through showMessage.
        if (content.parent == null) setContent(content)
      }
    }
  }

  private fun showMessage(message: String) {
    // Without the table, the panel's empty text shows the message.
    remove(content)
    emptyText.text = message
  }

  override fun dispose() {
    // Stops any running load when the panel is disposed.
    loading?.cancel(true)
  }
}
