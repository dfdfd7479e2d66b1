// Stand-in for the JavaScript plug-in's quick fixes that the checks look for.
package com.intellij.lang.javascript.validation.fixes

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class TypeScriptImplementAllMembersFix(val startElement: PsiElement?) : LocalQuickFix {
  override fun getFamilyName(): String = "Implement all members"
  /**
   * Empty here; the plug-in's fix adds the class's missing members.
   */
  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {}
}

class JSChangeSignatureFix : LocalQuickFix {
  override fun getFamilyName(): String = "Change signature"
  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {}
}
