// Stand-in for the Ruby plug-in's PSI: files, classes, modules and methods with their qualified names.
package org.jetbrains.plugins.ruby.ruby.lang.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.names.RName

interface RFile : PsiFile

interface RClassLike : RContainer {
  fun getClassName(): RName?
}

interface RModuleLike : RContainer {
  fun getModuleName(): RName?
}

interface RMethodLike : RContainer {
  fun getNameIdentifier(): PsiElement?
}
