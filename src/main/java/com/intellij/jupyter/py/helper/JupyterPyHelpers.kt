package com.intellij.jupyter.py.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.getPythonSdk

/**
 * The editor's file is tried before the selected file; the result is null unless it is backed by a
 * notebook.
 */
private fun DataContext.notebookFile(): BackedNotebookVirtualFile? =
  (CommonDataKeys.EDITOR.getData(this)?.virtualFile ?: CommonDataKeys.VIRTUAL_FILE.getData(this))?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

/** The module of the context's notebook, else the project's first one. */
fun getSuggestedModule(dataContext: DataContext): Module? {
  val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return null
  val file = dataContext.notebookFile()?.file
  // Falls back to the first module when there is no notebook file or no module holds it; null in a
  // project without modules.
  return file?.let { ModuleUtilCore.findModuleForFile(it, project) } ?: ModuleManager.getInstance(project).modules.firstOrNull()
}

/** The Python interpreter the context's notebook runs with: its module's, else the project's. */
fun getPythonSdk(dataContext: DataContext): Sdk? {
  val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return null
  // When the module gives no Python interpreter, the project's is used.
  return PythonSdkUtil.findPythonSdk(getSuggestedModule(dataContext)) ?: project.getPythonSdk()
}

/** Whether the context holds a notebook whose code is Python. */
fun DataContext.isPyNotebook(): Boolean = notebookFile()?.notebook?.language?.isKindOf("Python") == true
