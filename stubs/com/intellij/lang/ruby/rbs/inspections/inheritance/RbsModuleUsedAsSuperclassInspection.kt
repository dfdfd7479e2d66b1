// Stand-in for the RBS plug-in's inspection of a class whose superclass is a module.
package com.intellij.lang.ruby.rbs.inspections.inheritance

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.ruby.rbs.psi.RbsClassModuleDeclaration
import com.intellij.lang.ruby.rbs.psi.RbsSymbols
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor

class RbsModuleUsedAsSuperclassInspection : LocalInspectionTool() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) {
      val superClass = (element as? RbsClassModuleDeclaration)?.superClass ?: return
      val name = superClass.name ?: return
      if (RbsSymbols.resolve(element, name)?.keyword == "module") holder.registerProblem(superClass, "Module '$name' used as a superclass")
    }
  }
}
