// Stand-in for the YAML plug-in's inspections of keys repeated in one mapping, aliases without an anchor and aliases inside their own anchor.
package org.jetbrains.yaml.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import org.jetbrains.yaml.psi.YAMLAlias
import org.jetbrains.yaml.psi.YAMLAnchor
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMappingHolder

/** A YAML inspection that looks at elements of one type. */
abstract class YAMLElementInspection<T : PsiElement>(private val type: Class<T>) : LocalInspectionTool() {
  protected abstract fun check(element: T, holder: ProblemsHolder)

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) { if (type.isInstance(element)) check(type.cast(element), holder) }
  }
}

class YAMLDuplicatedKeysInspection : YAMLElementInspection<YAMLKeyValue>(YAMLKeyValue::class.java) {
  override fun check(element: YAMLKeyValue, holder: ProblemsHolder) {
    val siblings = (element.parent as? YAMLMappingHolder)?.keyValues ?: (element.parent as? YAMLFile)?.children?.filterIsInstance<YAMLKeyValue>() ?: return
    if (siblings.takeWhile { it !== element }.any { it.keyText == element.keyText }) {
      holder.registerProblem(element, TextRange(0, element.keyText.length.coerceAtMost(element.textLength)), "Duplicated key '${element.keyText}'")
    }
  }
}

class YAMLUnresolvedAliasInspection : YAMLElementInspection<YAMLAlias>(YAMLAlias::class.java) {
  override fun check(element: YAMLAlias, holder: ProblemsHolder) {
    // Anchors are searched for in the whole file, across any `---` separators, though a YAML alias
    // can only refer to an anchor in its own document.
    val anchors = anchorsOf(element.containingFile!!).filter { it.textRange.startOffset < element.textRange.startOffset }
    if (anchors.none { it.name == element.aliasName }) holder.registerProblem(element, "Cannot resolve alias '${element.aliasName}'")
  }
}

class YAMLRecursiveAliasInspection : YAMLElementInspection<YAMLAlias>(YAMLAlias::class.java) {
  override fun check(element: YAMLAlias, holder: ProblemsHolder) {
    val anchor = anchorsOf(element.containingFile!!).lastOrNull { it.name == element.aliasName && it.textRange.startOffset < element.textRange.startOffset } ?: return
    if (anchor.parent.textRange.contains(element.textRange) && anchor.parent !is YAMLFile) holder.registerProblem(element, "Alias '${element.aliasName}' refers to its own anchor")
  }
}

private fun anchorsOf(element: PsiElement): List<YAMLAnchor> =
  element.children.flatMap { if (it is YAMLAnchor) listOf(it) else anchorsOf(it) }
