// Stand-in for the RBS plug-in's highlighting annotator: names of declared classes, modules, interfaces and methods.
package com.intellij.ruby.rbs.frontback.lang.annotator

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.ruby.rbs.psi.RbsClassModuleDeclaration
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.psi.PsiElement

class RbsHighlightingAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    val (nameElement, key) = when (element) {
      is RbsClassModuleDeclaration -> element.nameElement to DefaultLanguageHighlighterColors.CLASS_NAME
      is RbsMethodMember -> element.nameElement to DefaultLanguageHighlighterColors.FUNCTION_DECLARATION
      else -> return
    }
    holder.newAnnotation(HighlightSeverity.INFORMATION, "").range(nameElement ?: return).textAttributes(key).create()
  }
}
