// Stand-in for the Ruby plug-in's structure helper: every container declared in a file, outermost first.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.holders.utils

import com.intellij.psi.PsiElement
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile

object RContainerUtilCore {
  @JvmStatic
  fun getStructureElementsRecursively(file: RFile): List<RContainer> {
    val result = mutableListOf<RContainer>()
    fun collect(element: PsiElement) {
      if (element is RContainer) result += element
      element.children.forEach(::collect)
    }
    file.children.forEach(::collect)
    return result
  }
}
