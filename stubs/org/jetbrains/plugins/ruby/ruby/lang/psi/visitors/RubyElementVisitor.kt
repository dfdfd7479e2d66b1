// Stand-in for the Ruby plug-in's PSI visitor.
package org.jetbrains.plugins.ruby.ruby.lang.psi.visitors

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RSingletonMethod
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules.RModule

open class RubyElementVisitor : PsiElementVisitor() {
  /**
   * Dispatch happens here, by type. In the Ruby plug-in, each element's accept calls its own visit
   * method.
   */
  override fun visitElement(element: PsiElement) = when (element) {
    is RClass -> visitRClass(element)
    is RModule -> visitRModule(element)
    is RSingletonMethod -> visitRSingletonMethod(element)
    is RMethod -> visitRMethod(element)
    else -> Unit
  }

  open fun visitRClass(clazz: RClass) {}
  open fun visitRModule(module: RModule) {}
  open fun visitRMethod(method: RMethod) {}
  open fun visitRSingletonMethod(method: RSingletonMethod) {}
}
