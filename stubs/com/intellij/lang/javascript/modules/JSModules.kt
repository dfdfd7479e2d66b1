// Stand-in for the JavaScript plug-in's module checks and the fix that adds an import (they report nothing here).
package com.intellij.lang.javascript.modules

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class NpmUsedModulesInstalledInspection : LocalInspectionTool()
class TypeScriptCheckImportInspection : LocalInspectionTool()

class JSImportModuleFix(private val name: String) : IntentionAction {
  override fun getText(): String = "Import $name"
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
}
