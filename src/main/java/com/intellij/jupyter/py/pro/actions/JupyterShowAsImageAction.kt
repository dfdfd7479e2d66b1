package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.variables.JupyterVarsFrameAccessor
import com.intellij.jupyter.tables.JupyterTableCommandExecutor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.panel.DSTable
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.tables.TableCommandType
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows a numeric table variable as a grayscale image, which the kernel draws from its values. */
abstract class JupyterShowAsImageAction : AnAction() {
  /** The table's variable in its notebook's kernel; null for a table that was not read from a variable of a notebook. */
  protected fun createTableDebugValue(table: DSTable, project: Project): PyDebugValue? {
    // Only tables read through a data-source retriever with a Jupyter executor have a kernel
    // variable; the rest give null.
    val retriever = table.tableDataRetrieverFromDataSource as? DSTableDataRetrieverFromDataSourceImpl ?: return null
    val notebookFile = (retriever.tableCommandExecutor as? JupyterTableCommandExecutor)?.notebookFile ?: return null
    val name = retriever.outputData.varName ?: return null
    val type = retriever.tableType.typeDataWithDocumentation
    return PyDebugValue(name, type.shortName, type.frameworkName, null, true, false, null, JupyterVarsFrameAccessor(project, notebookFile))
  }

  /** Asks the kernel for the image in the background and opens it in an editor tab. */
  protected fun computeAndOpenImage(debugValue: PyDebugValue, project: Project) {
    // Runs on IO within the project's notebook scope, keeping the kernel call and the file write
    // off the EDT.
    NotebookDisposable.forProject(project).launch(Dispatchers.IO) {
      try {
        // The answer is base64 text; trim removes surrounding whitespace, which the basic decoder
        // rejects.
        val png = Base64.getDecoder().decode(debugValue.frameAccessor.execTableImageCommand(debugValue.name, TableCommandType.IMAGE, null).trim())
        // The prefix keeps the variable's name in the file name, e.g. "arr-<random>.png".
        val file = Files.createTempFile("${debugValue.name}-", ".png").also { Files.write(it, png) }
        // A refresh makes the new file known to the VFS; when it still cannot be found, nothing
        // opens.
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file) ?: return@launch
        // Opening an editor needs the EDT.
        withContext(Dispatchers.EDT) { FileEditorManager.getInstance(project).openFile(virtualFile, true) }
      }
      catch (e: Exception) {
        // Any failure, kernel or file, is shown to the user and logged, not thrown.
        JupyterNotification.displayAndLogError(project, e)
      }
    }
  }
}
