package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.NextEditWindowTab

/**
 * Logs one next edit session message: it finds or creates the row for the request, refreshes it,
 * then appends the payload to that request's tab.
 */
internal class MLCompletionsLogTabsAddNextEditMessageClosure(
  private val message: NextEditSessionMessage,
  private val tabs: MLCompletionsLogTabs,
) : suspend () -> Unit {
  override suspend fun invoke() {
    val id = message.requestId
    val item = tabs.getOrCreateItem(id, DiagnosticItemType.NEXT_EDIT)

    // Runs before the tab lookup because creating the item is what registers the tab for this id.
    tabs.updateNextEditItemRepresentation(item, message.payload)

    // the tab for this request is expected to exist once the item has been created
    val tab = tabs.requestIdToTab[id] as? NextEditWindowTab

    // Throws if the tab is missing or is a completion tab.
    tab!!.addMessage(message.payload)
  }
}
