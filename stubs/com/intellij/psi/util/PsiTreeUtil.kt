// Stand-in for the IDE's PSI tree helpers and cached values (computed again on each call here).
package com.intellij.psi.util

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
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

  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
    var e = if (strict) element?.parent else element
    // A file stops the walk before it is tested, so asking for a PsiFile class gives null here;
    // the IDE tests each element before stopping at the file, so it returns the file.
    while (e != null && e !is PsiFile) {
      if (aClass.isInstance(e)) return aClass.cast(e)
      e = e.parent
    }
    return null
  }

  @JvmStatic
  fun findCommonParent(a: PsiElement, b: PsiElement): PsiElement? {
    val parents = generateSequence(a) { it.parent }.toSet()
    return generateSequence(b) { it.parent }.firstOrNull { it in parents }
  }

  @JvmStatic
  fun getDeepestLast(element: PsiElement): PsiElement = generateSequence(element) { it.lastChild }.last()

  @JvmStatic fun nextLeaf(element: PsiElement): PsiElement? = element.nextLeaf()

  /** The nearest ancestor (the element itself when not [strict]) of one of [classes], the file included. */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, strict: Boolean, vararg classes: Class<out T>): T? {
    @Suppress("UNCHECKED_CAST")
    return generateSequence(if (strict) element?.parent else element) { it.parent }.firstOrNull { e -> classes.any { it.isInstance(e) } } as T?
  }

  private fun PsiElement.isVisible() = this !is PsiWhiteSpace && this !is com.intellij.psi.PsiComment && textLength > 0

  /** The nearest leaf before [element] that is no white space, comment or empty leaf. */
  @JvmStatic fun prevVisibleLeaf(element: PsiElement): PsiElement? = element.prevLeafs.firstOrNull { it.isVisible() }

  @JvmStatic fun nextVisibleLeaf(element: PsiElement): PsiElement? =
    generateSequence(element.nextLeaf()) { it.nextLeaf() }.firstOrNull { it.isVisible() }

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
  /**
   * Nothing is cached here, and the provider runs on every call; the IDE keeps the value until one
   * of its dependencies changes.
   */
  @JvmStatic fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T = provider.compute()!!.value
}

object PsiUtilCore {
  @JvmStatic
  fun getElementAtOffset(file: PsiFile, offset: Int): PsiElement = file.findElementAt(offset) ?: file.findElementAt(offset - 1) ?: file

  @JvmStatic
  fun getLanguageAtOffset(file: PsiFile, offset: Int): Language = file.findElementAt(offset)?.language ?: file.language

  @JvmStatic
  fun getVirtualFile(element: PsiElement?): com.intellij.openapi.vfs.VirtualFile? = element?.containingFile?.virtualFile
}

private fun PsiElement.leaves(): List<PsiElement> = containingFile?.let { f -> generateSequence(listOf<PsiElement>(f)) { l -> l.flatMap { it.children.toList() }.ifEmpty { null } }.toList().flatten().filter { it.children.isEmpty() } } ?: emptyList()

/** The leaf before this element in the file, skipping empty leaves when [skipEmptyElements]. */
fun PsiElement.prevLeaf(skipEmptyElements: Boolean = false): PsiElement? {
  val start = textRange.startOffset
  return leaves().filter { it.textRange.endOffset <= start && (!skipEmptyElements || it.textLength > 0) }.maxByOrNull { it.textRange.endOffset }
}

fun PsiElement.nextLeaf(skipEmptyElements: Boolean = false): PsiElement? {
  val end = textRange.endOffset
  return leaves().filter { it.textRange.startOffset >= end && it !== this && (!skipEmptyElements || it.textLength > 0) }.minByOrNull { it.textRange.startOffset }
}

/** The leaves before this element, the nearest first. */
val PsiElement.prevLeafs: Sequence<PsiElement>
  get() {
    val start = textRange.startOffset
    return leaves().filter { it !== this && it.textRange.endOffset <= start }
      .sortedWith(compareBy({ it.textRange.startOffset }, { it.textRange.endOffset })).asReversed().asSequence()
  }

val PsiElement.startOffset: Int get() = textRange.startOffset
val PsiElement.endOffset: Int get() = textRange.endOffset
