package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.CompletionsWindowTabs

/**
 * Logs one completion session message: it finds or creates the row for the request, refreshes it,
 * then appends the payload to that request's tab.
 */
internal class MLCompletionsLogTabsAddCompletionMessageClosure(
  private val message: SessionMessage,
  private val tabs: MLCompletionsLogTabs,
) : suspend () -> Unit {
  override suspend fun invoke() {
    val id = message.requestId
    val item = tabs.getOrCreateItem(id, DiagnosticItemType.COMPLETION)

    // Runs before the tab lookup because creating the item is what registers the tab for this id.
    tabs.updateCompletionItemRepresentation(item, message.payload)

    // the tab for this request is expected to exist once the item has been created
    val tab = tabs.requestIdToTab[id] as? CompletionsWindowTabs

    // Throws if the tab is missing or is not a completion tab.
    tab!!.addMessage(message.payload)
  }
}
