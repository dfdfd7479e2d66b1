package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyDebugValue
import java.util.concurrent.ConcurrentHashMap

/** The inline values of the debugged notebooks, when the settings show them. */
@Service(Service.Level.PROJECT)
class JupyterInlineService {
  /**
   * One callback per underlying file, so every editor of that notebook reads the same values.
   */
  private val callbacks = ConcurrentHashMap<VirtualFile, JupyterInlineCallback>()

  /**
   * Null while the settings hide inline values. A callback made earlier stays in the map after the
   * setting is turned off.
   */
  fun getInlineCallback(file: BackedNotebookVirtualFile): JupyterInlineCallback? =
    if (JupyterSettings.getInstance().showInlineValues) callbacks.getOrPut(file.file) { JupyterInlineCallback() } else null

  companion object {
    fun getInstance(project: Project): JupyterInlineService = project.getService(JupyterInlineService::class.java)
  }
}

/** The values of the stopped frame's variables, each after the lines of the notebook editor that assign it. */
class JupyterInlineCallback {
  /** A line of the notebook editor to the text shown after it, e.g. "x = 1, y = 2". */
  @Volatile var inlineValues: Map<Int, String> = emptyMap()
    private set

  fun frameChanged(values: XValueChildrenList, scopeOwner: ScopeOwner) {
    val document = scopeOwner.containingFile?.fileDocument ?: return
    // The frame's own scope in the current line mode, the whole notebook otherwise.
    val wholeNotebook = JupyterSettings.getInstance().showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK
    val text = if (wholeNotebook) document.text else scopeOwner.text
    val offset = if (wholeNotebook) 0 else scopeOwner.textRange.startOffset
    val lines = sortedMapOf<Int, MutableList<String>>()
    // Only PyDebugValue children are shown; other values are skipped.
    for (value in (0 until values.size()).mapNotNull { values.getValue(it) as? PyDebugValue }) {
      // Matches "name =" but not "name ==", "obj.name =" or "myname =". The name must start the
      // text or follow a character that is neither a word character nor a dot.
      Regex("(^|[^\\w.])${Regex.escape(value.name)}\\s*=[^=]").findAll(text).forEach {
        // The line is taken at the name itself, past the character held in group 1. The offset
        // maps scope text back to the document, and every assignment of a variable shows its
        // value.
        lines.getOrPut(document.getLineNumber(offset + it.range.first + it.groupValues[1].length)) { mutableListOf() } += "${value.name} = ${value.value}"
      }
    }
    // Lines stay in ascending order. The map is replaced whole, so readers see either the old or
    // the new values.
    inlineValues = lines.mapValues { it.value.joinToString(", ") }
  }
}
