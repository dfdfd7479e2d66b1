// Stand-in for the CSS plug-in's inspections of properties: unknown names, values overwritten in the same block, deprecated values.
package com.intellij.psi.css.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.css.CssData
import com.intellij.psi.css.CssDeclaration
import com.intellij.psi.css.CssRuleset

/** A CSS inspection that looks at elements of one type. */
abstract class CssElementInspection<T : PsiElement>(private val type: Class<T>) : LocalInspectionTool() {
  protected abstract fun check(element: T, holder: ProblemsHolder)

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) { if (type.isInstance(element)) check(type.cast(element), holder) }
  }
}

/** Custom properties (`--x`) and vendor-prefixed ones (`-webkit-x`) are always known. */
class CssUnknownPropertyInspection : CssElementInspection<CssDeclaration>(CssDeclaration::class.java) {
  override fun check(element: CssDeclaration, holder: ProblemsHolder) {
    val name = element.propertyName.lowercase()
    if (name.isEmpty() || name.startsWith("-") || name in CssData.properties) return
    holder.registerProblem(element, com.intellij.openapi.util.TextRange(0, element.propertyName.length), "Unknown CSS property '$name'")
  }
}

/** A property set again later in the same block: the earlier declaration has no effect. */
class CssOverwrittenPropertiesInspection : CssElementInspection<CssRuleset>(CssRuleset::class.java) {
  override fun check(element: CssRuleset, holder: ProblemsHolder) {
    val declarations = element.declarations
    declarations.forEachIndexed { index, declaration ->
      if (declarations.drop(index + 1).any { it.propertyName.equals(declaration.propertyName, ignoreCase = true) }) {
        holder.registerProblem(declaration, "Overwritten property '${declaration.propertyName}'")
      }
    }
  }
}

class CssDeprecatedValueInspection : CssElementInspection<CssDeclaration>(CssDeclaration::class.java) {
  override fun check(element: CssDeclaration, holder: ProblemsHolder) {
    if (element.value.lowercase() in CssData.deprecatedValues[element.propertyName.lowercase()].orEmpty()) {
      holder.registerProblem(element, "Value '${element.value}' is deprecated")
    }
  }
}
