/*
 * Debug-logs each event's text message, tagged with its feature type; events without a message are
 * skipped.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

class IdeaLogListener : MLCompletionEventListener {
  override fun onEvent(event: MLCompletionEvent) {
    val textMessage = event.toTextMessage() ?: return
    LOG.debug("[${textMessage.featureType}] ${textMessage.text}")
  }
}
