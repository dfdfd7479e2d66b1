// Stand-in for the Go plug-in's PSI of go.mod files: a plain file of tokens.
package com.goide.vgo.mod.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import host.PlainLeaf
import host.TreePsiFile

class VgoFile(project: Project, name: String, document: Document, file: VirtualFile?) : TreePsiFile(project, name, document, file) {
  override fun parse(): List<PsiElement> = text.lineSequence().runningFold(0) { offset, line -> offset + line.length + 1 }
    .zipWithNext().map { (start, end) -> PlainLeaf(this, com.intellij.openapi.util.TextRange(start, minOf(end - 1, text.length))) }.toList()
}
