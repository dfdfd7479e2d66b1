// Stand-in for the Amper plug-in's editing helpers.
package com.intellij.amper.codeInsight

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

fun PsiFile.findAllDependenciesValues(): List<PsiElement> = emptyList()
fun PsiElement.replaceWithDependency(coordinates: String) {}
