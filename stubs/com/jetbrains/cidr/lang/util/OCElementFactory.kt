// Stand-in for the C/C++ plug-in's element factory: code fragments are files of the C/C++ PSI stand-in.
package com.jetbrains.cidr.lang.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.jetbrains.cidr.lang.OCLanguage

object OCElementFactory {
  @JvmStatic
  fun codeFragment(text: String, project: Project, context: PsiElement?, isPhysical: Boolean, isExpression: Boolean): PsiFile =
    PsiFileFactory.getInstance(project).createFileFromText("fragment.cpp", OCLanguage.getInstance(), text)
}
