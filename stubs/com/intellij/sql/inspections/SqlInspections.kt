// Stand-in for the SQL plug-in's inspections: table references that resolve to no table of the project's data sources.
package com.intellij.sql.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.database.psi.DbDataSource
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.sql.psi.SqlTableReference

abstract class SqlInspectionBase : LocalInspectionTool()

/** Reported only where the project has data sources to resolve against. */
class SqlResolveInspection : SqlInspectionBase() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) {
      if (element !is SqlTableReference || DbDataSource.all(element.project).isEmpty()) return
      if ((element.references.single() as PsiPolyVariantReference).multiResolve(false).isEmpty()) {
        holder.registerProblem(holder.manager.createProblemDescriptor(element, null, "Unable to resolve table '${element.tableName}'",
                                                                      ProblemHighlightType.LIKE_UNKNOWN_SYMBOL, isOnTheFly))
      }
    }
  }
}
