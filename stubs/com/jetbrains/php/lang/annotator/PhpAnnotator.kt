// Stand-in for the PHP plug-in's annotator (it finds nothing here: no PHP parser).
package com.jetbrains.php.lang.annotator

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.psi.PsiElement

class PhpAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {}
}
