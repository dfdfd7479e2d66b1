// Stand-in for the Python plug-in's PSI helpers.
package com.jetbrains.python.extensions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

fun VirtualFile.toPsi(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)
