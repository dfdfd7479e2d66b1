package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/**
 * Returns null for anything the PSI manager does not parse as a Jupyter file, and for notebooks of
 * another language.
 */
object PythonVariablesUtil {
  /** The PSI of the notebook editor's text of [file], when the notebook's code is Python (or says no language). */
  fun getPythonJupyterPsiFile(project: Project, file: VirtualFile): JupyterFile? {
    val psiFile = PsiManager.getInstance(project).findFile(file) as? JupyterFile ?: return null
    val language = BackedNotebookVirtualFile.takeIfBacked(file)?.notebook?.language
    // A notebook that names no language counts as Python, and so does a file that is not a backed
    // notebook.
    return psiFile.takeIf { language == null || language.isKindOf("Python") }
  }
}
