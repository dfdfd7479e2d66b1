package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/** The tab of a managed Jupyter server in the Jupyter tool window: the log that the server process prints. */
class JupyterManagedServerInfoComponent(
  val project: Project,
  val runConfig: JupyterRuntimeManagedServerInfo,
) : JPanel(BorderLayout()), Disposable {
  /**
   * Read-only: the tab only shows what the server prints and sends nothing to it.
   */
  private val log = JTextArea().apply { isEditable = false }

  init {
    add(JScrollPane(log), BorderLayout.CENTER)
  }

  /** Shows what the server's process prints, its output and its errors, as it comes once the process is started. */
  fun attachProcess(handler: JupyterManagedServerProcessHandler) {
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // The listener is called on the process's reading thread, so the text is appended on the
        // event dispatch thread, in the order it came.
        SwingUtilities.invokeLater { log.append(event.text) }
      }
    })
  }

  override fun dispose() {}
}
