// Stand-in for the Go plug-in's go.mod editing: where the plug-in runs `go get path@version`, the require line is rewritten.
package com.goide.vgo

import com.goide.vgo.project.VgoModule
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

object VgoUtil {
  @JvmStatic fun addDependencyToGoMod(dependency: String, project: Project, module: VgoModule) {
    val path = dependency.substringBefore('@')
    val version = dependency.substringAfter('@')
    val document = FileDocumentManager.getInstance().getDocument(module.goModFile)!!
    val line = Regex("(?m)^(\\s*(?:require\\s+)?${Regex.escape(path)}\\s+)(\\S+)").find(document.text)
    if (line == null) document.insertString(document.textLength, "\nrequire $path $version\n")
    else document.replaceString(line.groups[2]!!.range.first, line.groups[2]!!.range.last + 1, version)
  }
}
