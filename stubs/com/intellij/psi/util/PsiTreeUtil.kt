// Stand-in for the IDE's PSI tree helpers and cached values (computed again on each call here).
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace

object PsiTreeUtil {
  @JvmStatic fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
    if (element == null) return emptyList()
    val result = mutableListOf<T>()
    fun walk(e: PsiElement) { e.children.forEach { child -> if (aClass.isInstance(child)) result += aClass.cast(child); walk(child) } }
    walk(element)
    return result
  }

  @JvmStatic fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, aClass: Class<T>): List<T> =
    element?.children?.filterIsInstance(aClass).orEmpty()

  @JvmStatic fun skipWhitespacesForward(element: PsiElement?): PsiElement? =
    generateSequence(element?.nextSibling) { it.nextSibling }.firstOrNull { it !is PsiWhiteSpace }
}

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?

  class Result<T>(val value: T, vararg val dependencies: Any) {
    companion object {
      @JvmStatic fun <T> create(value: T, vararg dependencies: Any): Result<T> = Result(value, *dependencies)
    }
  }
}

object CachedValuesManager {
  @JvmStatic fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T = provider.compute()!!.value
}
