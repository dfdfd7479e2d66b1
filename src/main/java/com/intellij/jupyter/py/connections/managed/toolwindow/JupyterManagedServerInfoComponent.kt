package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.io.InputStream
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/** The tab of a managed Jupyter server in the Jupyter tool window: the log that the server process prints. */
class JupyterManagedServerInfoComponent(
  val project: Project,
  val runConfig: JupyterRuntimeManagedServerInfo,
) : JPanel(BorderLayout()), Disposable {
  private val log = JTextArea().apply { isEditable = false }

  init {
    add(JScrollPane(log), BorderLayout.CENTER)
  }

  /** Shows what the server's process prints, its output and its errors, as it comes. */
  fun attachProcess(handler: JupyterManagedServerProcessHandler) {
    readInto(handler.process.inputStream, "stdout")
    readInto(handler.process.errorStream, "stderr")
  }

  private fun readInto(stream: InputStream, name: String) {
    Thread({
      stream.bufferedReader().useLines { lines -> lines.forEach { line -> SwingUtilities.invokeLater { log.append(line + "\n") } } }
    }, "Jupyter server $name of ${runConfig.displayName}").apply { isDaemon = true }.start()
  }

  override fun dispose() {}
}
