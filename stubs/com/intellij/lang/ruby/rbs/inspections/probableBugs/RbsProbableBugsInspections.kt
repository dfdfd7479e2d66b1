// Stand-in for the RBS plug-in's inspections of probable bugs: duplicate declarations and keyword parameters, unresolved type
// names, type argument counts, inclusion of classes and class or module aliases are checked; the others find nothing here.
package com.intellij.lang.ruby.rbs.inspections.probableBugs

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.ruby.rbs.psi.RbsClassModuleDeclaration
import com.intellij.lang.ruby.rbs.psi.RbsMember
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember
import com.intellij.lang.ruby.rbs.psi.RbsParam
import com.intellij.lang.ruby.rbs.psi.RbsSimpleTypeElement
import com.intellij.lang.ruby.rbs.psi.RbsSymbols
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor

/** An inspection that looks at one element at a time. */
abstract class RbsElementInspection : LocalInspectionTool() {
  abstract fun check(element: PsiElement, holder: ProblemsHolder)

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) = check(element, holder)
  }
}

class RbsDuplicateDeclarationsInspection : RbsElementInspection() {
  private fun key(e: PsiElement): String? = when {
    e is RbsMethodMember -> e.name?.let { "def ${e.isSingleton} $it" }
    e is RbsMember && e.kind in setOf("const", "type", "ivar", "global") -> e.name?.let { "${e.kind} $it" }
    else -> null
  }

  override fun check(element: PsiElement, holder: ProblemsHolder) {
    val key = key(element) ?: return
    val siblings = element.parent?.children ?: return
    if (siblings.takeWhile { it !== element }.any { key(it) == key }) {
      holder.registerProblem((element as RbsMember).nameElement ?: element, "Duplicate declaration of '${element.name}'")
    }
  }
}

class RbsDuplicateKeywordParameterInspection : RbsElementInspection() {
  override fun check(element: PsiElement, holder: ProblemsHolder) {
    val keyword = (element as? RbsParam)?.keyword ?: return
    val siblings = element.parent?.children ?: return
    if (siblings.takeWhile { it !== element }.any { (it as? RbsParam)?.keyword == keyword }) {
      holder.registerProblem(element, "Duplicate keyword parameter '$keyword'")
    }
  }
}

class RbsUnresolvedReferenceInspection : RbsElementInspection() {
  override fun check(element: PsiElement, holder: ProblemsHolder) {
    val name = (element as? RbsSimpleTypeElement)?.name ?: return
    val first = name.removePrefix("::").substringBefore("::")
    if (!first[0].isUpperCase() && !first.startsWith("_")) return
    if (RbsSymbols.isTypeParameter(element, name) || RbsSymbols.resolve(element, name) != null) return
    holder.registerProblem(holder.manager.createProblemDescriptor(element.nameElement ?: element, null, "Cannot find type '$name'",
                                                                  ProblemHighlightType.LIKE_UNKNOWN_SYMBOL, holder.isOnTheFly))
  }
}

class RbsIncorrectTypeArgumentCountInspection : RbsElementInspection() {
  override fun check(element: PsiElement, holder: ProblemsHolder) {
    val name = (element as? RbsSimpleTypeElement)?.name ?: return
    if (element.typeArguments.isEmpty() || RbsSymbols.isTypeParameter(element, name)) return
    val expected = RbsSymbols.resolve(element, name)?.arity ?: return
    val given = element.children.count { it.text == "," } + 1
    if (given != expected) holder.registerProblem(element, "'$name' takes $expected type arguments, $given given")
  }
}

class RbsIncorrectInclusionCallInspection : RbsElementInspection() {
  override fun check(element: PsiElement, holder: ProblemsHolder) {
    if ((element as? RbsMember)?.kind !in setOf("include", "extend", "prepend")) return
    val type = element.children.filterIsInstance<RbsSimpleTypeElement>().firstOrNull() ?: return
    val name = type.name ?: return
    if (RbsSymbols.resolve(element, name)?.keyword == "class") holder.registerProblem(type, "Class '$name' cannot be mixed in")
  }
}

class RbsBadTypeArgumentTypeInspection : LocalInspectionTool()
class RbsBadTypeVariableDefaultTypeInspection : LocalInspectionTool()
class RbsConflictingTypeVariableCountInspection : LocalInspectionTool()
class RbsConflictingTypeVariableVarianceInspection : LocalInspectionTool()
/** `class A = B` where B is a module, or `module A = B` where B is a class. */
class RbsInconsistentClassModuleAliasInspection : RbsElementInspection() {
  override fun check(element: PsiElement, holder: ProblemsHolder) {
    val aliased = (element as? RbsClassModuleDeclaration)?.aliased ?: return
    val target = RbsSymbols.resolve(element, aliased)?.keyword ?: return
    if (target != element.keyword && target in setOf("class", "module")) {
      holder.registerProblem(element, "'$aliased' is a $target, not a ${element.keyword}")
    }
  }
}

/** Aliases that lead back to the declaration they start from: `class A = B`, `class B = A`. */
class RbsCyclicClassModuleAliasDeclarationInspection : RbsElementInspection() {
  override fun check(element: PsiElement, holder: ProblemsHolder) {
    val start = (element as? RbsClassModuleDeclaration)?.takeIf { it.aliased != null }?.name ?: return
    val seen = mutableSetOf(start)
    var next = element.aliased
    while (next != null) {
      if (!seen.add(next)) return holder.registerProblem(element, "Cyclic alias of '$start'")
      next = RbsSymbols.resolve(element, next)?.aliased
    }
  }
}
class RbsIncorrectTypeArgumentVarianceInspection : LocalInspectionTool()
class RbsInvalidMethodOverloadInspection : LocalInspectionTool()
class RbsInvalidTypeArgumentUsageInspection : LocalInspectionTool()
