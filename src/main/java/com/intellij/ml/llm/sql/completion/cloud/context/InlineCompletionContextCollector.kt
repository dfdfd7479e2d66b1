/*
 * Gathers code context around an inline completion point by following references outward from it,
 * within depth, token and time limits. References and elements go into a priority queue, and each
 * entry keeps data: a name, an extra priority and a level. Enqueuing the same entry again merges
 * that data and requeues only if the data changed. A reference is resolved into elements at the
 * same level, and an element is handed to the builder, which receives this collector as its
 * processor. collectAll runs the queue under an overall timeout and then returns whatever the
 * builder holds.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.sql.completion.cloud.context.ExtraPriority.AT_COMPLETION_POINT
import com.intellij.ml.llm.sql.completion.cloud.context.ExtraPriority.DEPRIORITIZED
import com.intellij.ml.llm.sql.completion.cloud.context.ExtraPriority.NO_EXTRA_PRIORITY
import com.intellij.ml.llm.tokenizer.TokenQuota
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.descendants
import com.intellij.psi.util.isAncestor
import com.intellij.util.containers.sequenceOfNotNull
import java.util.HashMap
import kotlin.sequences.Sequence
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.withTimeoutOrNull

internal val logger = Logger.getInstance(InlineCompletionContextCollector::class.java)

/**
 * This is one above the configured depth, because checkLimits only accepts levels below it and new
 * entries get level plus one. With a depth limit of 2, entries are created up to level 3.
 */
internal val MAX_LEVEL
  get() = TokenQuota.codeDependencyDepthLimit + 1

internal val MAX_TOKENS
  get() = TokenQuota.codeDependencyTokenLimit

internal val MAX_TIME
  get() = 500.milliseconds

internal val MAX_RESOLVE_TIME
  get() = 200.milliseconds

/**
 * A null result means the builder produced nothing; it is only logged as a missing placeholder.
 */
fun PsiElement.collectAndDump(offset: Int, placeholder: PSString, tokenizer: Tokenizer): ContextAndAttachment? {
  val collector = InlineCompletionContextCollector(this, offset, placeholder, tokenizer)
  val res = collector.collectAll()

  if (res == null) {
    logger.warn("No placeholder in context")
  }
  return res
}


/**
 * Both branches resolve eagerly, so timing this call measures the resolution itself. Results
 * without an element are dropped, and an unresolved plain reference gives an empty sequence.
 */
internal fun PsiReference.getPsiElements(): Sequence<PsiElement> {
  return if (this is PsiPolyVariantReference) {
    val results = multiResolve(false)
    results.asSequence().mapNotNull { it.element }
  }
  else {
    sequenceOfNotNull(resolve())
  }
}

class InlineCompletionContextCollector(
  completionElement: PsiElement,
  override val completionOffset: Int,
  completionPlaceholder: PSString,
  override val tokenizer: Tokenizer,
) : InlineCompletionLanguageContextCollector.Processor {

  /**
   * Marks elements as DEPRIORITIZED; by default no element is marked.
   */
  private var priorityPatcher: (PsiElement) -> Boolean = { false }
  private var accessFilter: (PsiElement) -> Boolean = { true }
  private val builder = InlineCompletionContextBuilder(tokenizer, completionElement, completionOffset, completionPlaceholder, MAX_TOKENS, this)

  override val completionElement: PsiElement
    get() = builder.completionElement

  /**
   * Per-entry data that sets the queue order and decides whether a repeated enqueue requeues the
   * entry.
   */
  private val elementData: MutableMap<QueueElement, QueueElementData> = HashMap()
  internal var resolveAllowed: Boolean = true
  /**
   * Level of the entry being processed; entries created meanwhile are one level deeper.
   */
  private var level: Int = 0
  private var timeSpentResolving = Duration.ZERO

  /**
   * An entry without data gets MAX_VALUE, AT_COMPLETION_POINT gets -100, DEPRIORITIZED gets 100,
   * and any other entry uses its level as the value.
   */
  private val queue: SuspendingPriorityQueue<QueueElement, Double> = SuspendingPriorityQueue {
    val data: QueueElementData? = elementData[it]
    when {
      data == null -> Double.MAX_VALUE
      data.extraPriority == AT_COMPLETION_POINT -> -100.0
      data.extraPriority == DEPRIORITIZED -> 100.0
      else -> data.level.toDouble()
    }
  }

  private fun checkLimits() = level < MAX_LEVEL && !builder.contextLimitExceeded

  override fun enqueue(ref: PsiReference?) {
    if (ref == null) return
    if (!checkLimits()) return

    // A reference is named by its own source text, not by its target.
    val name = ref.element.text
    val element = QueueElement.RefQueueElement(ref)
    enqueueElement(element, createElementData(name, NO_EXTRA_PRIORITY))
  }

  override fun enqueue(e: PsiElement?) {
    if (e == null) return
    if (!checkLimits()) return

    // The nearest named element, counting e itself, supplies the name; if there is none, the raw
    // text is used.
    val context: PsiNamedElement? = PsiTreeUtil.getContextOfType(e, PsiNamedElement::class.java, false)
    val name = context?.name ?: e.text

    val element = QueueElement.PsiQueueElement(e)
    enqueueElement(element, createElementData(name, NO_EXTRA_PRIORITY))
  }

  private fun getPriority(e: PsiElement): ExtraPriority {
    // Enclosing the completion element takes precedence over the patcher, so a container of the
    // completion point is never DEPRIORITIZED.
    return if(e.isAncestor(completionElement, false))ExtraPriority.AT_COMPLETION_POINT else if(priorityPatcher(e)) DEPRIORITIZED else  ExtraPriority.NO_EXTRA_PRIORITY
  }

  private fun createElementData(name: String, extraPriority: ExtraPriority) = QueueElementData(name, extraPriority, level + 1)

  private fun enqueueElement(element: QueueElement, data: QueueElementData) {
    val patchedData = patchData(element, data)
    if (updateData(element, patchedData)) {
      queue += element
    }
  }

  /**
   * Only PSI elements are checked, and only a later-declared ExtraPriority replaces the current
   * one. The replacement copy takes its level from the current level plus one, not from data.
   */
  private fun patchData(element: QueueElement, data: QueueElementData): QueueElementData {
    return if (element !is QueueElement.PsiQueueElement) {
      data
    } else {
      val priority = getPriority(element.element)
      if (data.extraPriority < priority)
      {
        createElementData(data.name, priority)
      } else {
        data
      }
    }
  }

  /**
   * Returns true for a new element, or when merging changed its stored data. Identical data, or
   * data the merge absorbs, leaves the queue untouched.
   */
  private fun updateData(element: QueueElement, data: QueueElementData): Boolean {
    val currentData = elementData[element]
    if (currentData == null) {
      elementData[element] = data
      return true
    }

    if (currentData == data) return false

    val merged = currentData.merge(data)
    if (currentData == merged) return false

    elementData[element] = merged
    return true
  }

  override fun setupPriorityPatcher(patcher: (PsiElement) -> Boolean) {
    priorityPatcher = patcher
  }

  override fun setupAccessFilter(filter: (PsiElement) -> Boolean) {
    accessFilter = filter
  }

  override fun isResolveAllowed(): Boolean {
    return resolveAllowed
  }

  override fun isAccessible(e: PsiElement): Boolean {
    return accessFilter(e)
  }

  /**
   * The result comes from the builder even after a timeout, so partial context is still returned.
   */
  fun collectAll(): ContextAndAttachment? {
    level = 0
    resolveAllowed = true
    runBlockingCancellable {
      try {
        withTimeoutOrNull(MAX_TIME, InlineCompletionContextCollectorCollectAllClosure1x1(this@InlineCompletionContextCollector))
      }
      finally {
        logger.info("Time spent resolving: $timeSpentResolving")
      }
    }
    return builder.result
  }

  internal suspend fun processQueue(initialized: Ref<Boolean>) {
    // This guard stops a second pass, after the resolve timeout, from processing the completion
    // element again.
    if (!initialized.get()) {
      builder.processCompletionElement()
      initialized.set(true)
    }

    do {
      // The callback returns true on an empty queue, and that ends the loop.
      val finished = queue.processTopSafe { cur ->
        if (cur != null) {
          processElement(cur)
        }
        cur == null
      }
    } while (!finished && !builder.contextLimitExceeded)
  }

  private fun processElement(element: QueueElement) {
    return when (element) {
      is QueueElement.RefQueueElement -> resolveElement(element)
      is QueueElement.PsiQueueElement -> insertElement(element)
    }
  }

  private fun resolveElement(ref: QueueElement.RefQueueElement) {
    // After the resolve timeout, queued references are dropped without being resolved.
    if (!isResolveAllowed()) return

    val data = elementData[ref]
    if (data != null) {
      // Resolved targets inherit the reference's data unchanged, so resolving does not add a
      // level.
      level = data.level
      for (resolved in getPsiElements(ref)) {
        enqueueElement(QueueElement.PsiQueueElement(resolved), data)
      }
    }
  }

  private fun getPsiElements(ref: QueueElement.RefQueueElement): Sequence<PsiElement> {
    val start = TimeSource.Monotonic.markNow()
    val res = ref.ref.psiElements
    timeSpentResolving += TimeSource.Monotonic.markNow() - start
    return res
  }

  private fun insertElement(resolved: QueueElement.PsiQueueElement) {
    val data = elementData[resolved]
    if (data != null) {
      // Whatever the builder enqueues while inserting this element is created one level below it.
      level = data.level
    }

    builder.insert(resolved.element)
  }

  override fun enqueueAllReferencesUnder(e: PsiElement?) {
    if (e != null) {
      // Each reference found is passed to enqueue, which still applies the depth and token limits.
      e.descendants { true }?.forEach { den ->
        den.references.forEach { ref ->
          enqueue(ref)
        }
      }
    }
  }
}
