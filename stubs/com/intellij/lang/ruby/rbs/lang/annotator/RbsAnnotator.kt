// Stand-in for the RBS plug-in's annotator: the naming rules of classes, modules, interfaces, type aliases and type parameters.
package com.intellij.lang.ruby.rbs.lang.annotator

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.ruby.rbs.psi.RbsClassModuleDeclaration
import com.intellij.lang.ruby.rbs.psi.RbsElement
import com.intellij.lang.ruby.rbs.psi.RbsMember
import com.intellij.lang.ruby.rbs.psi.RbsModuleTypeParam
import com.intellij.psi.PsiElement

class RbsAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    val nameElement = (element as? RbsElement)?.nameElement ?: return
    val name = nameElement.text
    val message = when {
      element is RbsClassModuleDeclaration && element.keyword == "interface" ->
        "Interface name must start with '_' and an uppercase letter".takeUnless { name.length > 1 && name[0] == '_' && name[1].isUpperCase() }
      element is RbsClassModuleDeclaration -> "${element.keyword.replaceFirstChar { it.uppercase() }} name must start with an uppercase letter".takeUnless { name[0].isUpperCase() }
      element is RbsMember && element.kind == "type" -> "Type alias name must start with a lowercase letter".takeUnless { name[0].isLowerCase() || name[0] == '_' }
      element is RbsModuleTypeParam -> "Type parameter name must start with an uppercase letter".takeUnless { name[0].isUpperCase() }
      else -> null
    } ?: return
    holder.newAnnotation(HighlightSeverity.ERROR, message).range(nameElement).create()
  }
}
