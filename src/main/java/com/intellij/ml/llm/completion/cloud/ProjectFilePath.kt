package com.intellij.ml.llm.completion.cloud

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.llm.completion.impl.CloudPrivacyImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/** The file's path relative to the project folder, as it may be sent to the LLM service. */
fun projectFilePath(file: VirtualFile, project: Project): PStringEx = CloudPrivacyImpl.toPString(file, project)

/** The file's path relative to its project's folder, as it may be sent to the LLM service. */
fun projectFilePath(file: PsiFile): PStringEx = CloudPrivacyImpl.toPString(file, file.project)

/**
 * The extension compiles to the same JVM signature as projectFilePath(VirtualFile, Project) above,
 * so it needs another JVM name.
 */
@JvmName("projectFilePathOf")
fun VirtualFile.projectFilePath(project: Project): PStringEx = projectFilePath(this, project)

/**
 * The extension compiles to projectFilePath(PsiFile), the same JVM signature as the function
 * above, so it is renamed.
 */
@JvmName("projectFilePathOf")
fun PsiFile.projectFilePath(): PStringEx = projectFilePath(this)
