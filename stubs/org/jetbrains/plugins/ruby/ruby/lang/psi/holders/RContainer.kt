// Stand-in for the Ruby plug-in's PSI of what holds statements: a class, module, method or file.
package org.jetbrains.plugins.ruby.ruby.lang.psi.holders

import com.intellij.psi.PsiElement
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN

interface RContainer : PsiElement {
  fun getFQNWithNesting(): FQN
  fun getStatements(): Array<PsiElement>
  fun getParentContainer(): RContainer?
}
