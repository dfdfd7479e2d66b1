/*
 * Buffers completion events, converted to text messages, in a thread-safe queue until
 * extractMessages returns them sorted by time and clears the queue.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.userDump

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.TextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.toTextMessage
import java.util.concurrent.ConcurrentLinkedQueue

internal class DumpListener : MLCompletionEventListener {
  private val messages = ConcurrentLinkedQueue<TextMessage>()

  fun extractMessages(): List<TextMessage> {
    // Sorting works on a copy taken in arrival order, so the queue itself is never reordered.
    val result = messages.toList().sortedBy { it.time }

    messages.clear()
    return result
  }

  override fun onEvent(event: MLCompletionEvent) {
    // Events whose conversion gives null are dropped.
    event.toTextMessage()?.let { messages.add(it) }
  }
}
