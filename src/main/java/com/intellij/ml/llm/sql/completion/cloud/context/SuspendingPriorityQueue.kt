package com.intellij.ml.llm.sql.completion.cloud.context

import java.util.PriorityQueue

/**
 * Thread-unsafe priority queue with support of suspending priority computation.
 *
 * New elements are first added to a pre-queue, which gets processed when top of the queue is queried,
 * avoiding suspends on unrelated changes.
 */
class SuspendingPriorityQueue<E, P : Comparable<P>>(val prioritize: suspend (E) -> P) {

  private var insertOrder: Int = 0

  private class PrioritizedItem<E, P : Comparable<P>>(val element: E, val priority: P, val insertOrder: Int) : Comparable<PrioritizedItem<E, P>> {
    override operator fun compareTo(other: PrioritizedItem<E, P>): Int {
      val priorityComparison = priority.compareTo(other.priority)
      if (priorityComparison != 0) {
        return priorityComparison
      }
      // On equal priority the later insertion compares as smaller, so java.util.PriorityQueue, a
      // min-heap, returns the newest element first.
      return -insertOrder.compareTo(other.insertOrder)
    }
  }

  private val innerQueue = PriorityQueue<PrioritizedItem<E, P>>()
  /**
   * A set, so adding an element that is still pending has no effect and it keeps its first
   * position.
   */
  private val preQueue: LinkedHashSet<E> = LinkedHashSet()

  fun add(element: E) {
    preQueue.add(element)
  }

  suspend fun <T> processTopSafe(action: suspend (E?) -> T): T {
    processPreQueue()
    val top = innerQueue.peek()
    // The top is removed only after the action returns, so if the action throws, the element stays
    // queued.
    return action(top?.element).also { innerQueue.remove(top) }
  }

  private suspend fun SuspendingPriorityQueue<E, P>.processPreQueue() {
    if (preQueue.isEmpty()) {
      return
    }

    // insert order should be added at the same time as the element
    preQueue.forEach { elem -> innerQueue.add(PrioritizedItem(elem, prioritize(elem), ++insertOrder)) }
    preQueue.clear()
  }
}
