// Stand-in for the Amper plug-in's API: no Amper project is ever loaded here, so every lookup finds nothing.
package com.intellij.amper

import com.intellij.amper.project.entities.AmperModel
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

val PsiFile.isAmperFile: Boolean get() = virtualFile?.let { it.isAmperModuleFile() || it.isAmperProjectFile() } == true
@JvmName("isAmperPsiFile") fun PsiFile.isAmperFile(): Boolean = isAmperFile

val Module.isAmperModule: Boolean get() = false
@JvmName("isAmperModuleCall") fun Module.isAmperModule(): Boolean = isAmperModule

fun VirtualFile.isAmperModuleFile(): Boolean = name == "module.yaml" || name == "module.amper"
fun VirtualFile.isAmperProjectFile(): Boolean = name == "project.yaml" || name == "project.amper"

fun PsiFile.findAmperModuleForModuleFile(): AmperModel.Module? = null
fun findAmperModuleForModuleFile(project: Project, file: VirtualFile): AmperModel.Module? = null
fun Module.findFragmentForPlatformModule(): AmperModel.Fragment? = null
fun Module.findAmperModuleFile(): VirtualFile? = null
fun Project.findPlatformModuleForFragment(fragment: AmperModel.Fragment): Module? = null
