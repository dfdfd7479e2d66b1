/*
 * Attaches one shared inline completion event listener, created by
 * InlineCompletionDetailedService, to each handler installed in an editor. It detaches the
 * listener when that handler is uninstalled.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionInstallListener
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

class DetailedCollectorInstallListener : InlineCompletionInstallListener {
  /**
   * The listener is created once, when this object is constructed. Removal works only because the
   * same instance that was added is the one passed to removeEventListener.
   */
  private val listener: InlineCompletionEventAdapter = run {
    val provider = service<InlineCompletionDetailedService>()
    provider.createInlineCompletionListener()
  }

  override fun handlerInstalled(editor: Editor, handler: InlineCompletionHandler) {
    handler.addEventListener(listener)
  }

  override fun handlerUninstalled(editor: Editor, handler: InlineCompletionHandler) {
    handler.removeEventListener(listener)
  }
}
