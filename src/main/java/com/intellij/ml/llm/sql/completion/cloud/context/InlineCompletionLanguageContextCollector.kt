/*
 * Declares the contract a language plugs in to collect inline-completion context: a collector
 * accepts elements, starts collection at the completion place and expands each element into an
 * ExpansionBuilder. The caller supplies a Processor, which takes enqueued elements and references,
 * filters access and holds the tokenizer. The builder receives raw text tagged with its source
 * offset, expandable placeholders, or expansions run over temporarily modified PSI, and the
 * top-level extensions are shorthands for these calls.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.ml.llm.privacy.extensions.getPrivacySafe
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference

interface InlineCompletionLanguageContextCollector {
  /**
   * By default the root is the containing file, which can be null for elements not in a file.
   */
  fun getRoot(e: PsiElement): PsiElement? = e.containingFile
  fun getRootName(e: PsiElement): PSString = getRootNameDefault(e)

  fun accept(element: PsiElement): Boolean

  /**
   * Expands given element
   */
  fun expandLevel(element: PsiElement, builder: ExpansionBuilder, processor: Processor)

  /**
   * Starts context collection
   */
  fun start(place: PsiElement, processor: Processor)

  interface Processor {
    val isResolveAllowed: Boolean
    val completionElement: PsiElement
    val completionOffset: Int
    val tokenizer: Tokenizer

    fun isAccessible(e: PsiElement): Boolean
    fun enqueue(e: PsiElement?)
    fun enqueue(ref: PsiReference?)
    fun enqueueAllReferencesUnder(e: PsiElement?)

    fun setupPriorityPatcher(patcher: (PsiElement) -> Boolean)
    fun setupAccessFilter(filter: (PsiElement) -> Boolean)
  }

  interface ExpansionBuilder {
    fun addTextRaw(text: PrivacySafe<out CharSequence>, originalOffset: Int)
    fun addExpandable(element: PsiElement?, elementRange: TextRange?, placeholder: PrivacySafe<out CharSequence>)

    fun withModifiedPsi(
      toModify: PsiElement,
      original: PsiElement,
      modify: () -> Unit,
      expand: () -> Unit,
    )
  }

  companion object {
    fun getLanguageIdDefault(e: PsiElement): PSString {
      // The language comes from the containing file when there is one, else from the element
      // itself, and its id is lowercased.
      return (e.containingFile ?: e).language.getPrivacySafe().id.lowercase()
    }

    fun getRootNameDefault(e: PsiElement): PSString {
      // An element with no containing file gets a fixed privacy constant instead of a name.
      return e.containingFile?.getPrivacySafe()?.name ?: "".getPrivacyConst()
    }
  }
}

fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addExpandable(element: PsiElement?, placeholder: PrivacySafe<out CharSequence>) = addExpandable(element, null, placeholder)

/**
 * An offset of -1 marks text that has no position in the original source.
 */
fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addText(text: PrivacySafe<out CharSequence>) = addTextRaw(text, -1)

fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addElementText(element: PsiElement?) {
  // A null element adds nothing.
  if (element != null) {
    addTextRaw(element.getPrivacySafe().text, element.textRange.startOffset)
  }
}

/**
 * Wraps a step function that maps an element to the next one to visit: on reaching tgt it runs
 * processor and then continues at tgt's next sibling, and any other element goes to the wrapped
 * function. A null tgt returns the function unchanged, and chained calls check their targets from
 * the outermost wrapper inward.
 */
fun <T: PsiElement> ((PsiElement) -> PsiElement).process(tgt: T?, processor: (T) -> Unit): (PsiElement) -> PsiElement {
  if (tgt == null) {
    return this
  }
  return { e ->
    if (e == tgt) {
      processor(tgt)
      e.nextSibling
    }
    else {
      this(e)
    }
  }
}
