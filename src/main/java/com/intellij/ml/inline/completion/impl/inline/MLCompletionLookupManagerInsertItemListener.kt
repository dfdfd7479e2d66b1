/*
 * Attaches a listener to each newly active lookup. When an item is chosen in a completion lookup,
 * the listener schedules manual ML inline completion calls, unless a live template is active or
 * the item is a command completion element.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.completion.command.CommandCompletionLookupElement
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.openapi.application.runReadAction
import com.intellij.util.application

class MLCompletionLookupManagerInsertItemListener : LookupManagerListener {

  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    val lookup = newLookup ?: return
    lookup.addLookupListener(Listener())
  }

  private class Listener : LookupListener {
    override fun itemSelected(event: LookupEvent) {
      // Lookups that are not completion lookups are ignored, and the lookup's editor and project
      // are read inside read actions.
      val editor = runReadAction { event.lookup?.editor?.takeIf { event.lookup.isCompletion } } ?: return
      val project = runReadAction { event.lookup.project }
      // The checks and the call are deferred to a later run on the application thread, after the
      // selected item has been inserted.
      application.invokeLater {
        if (TemplateManager.getInstance(project).getActiveTemplate(editor) != null) return@invokeLater
        if (event.item?.`as`(CommandCompletionLookupElement::class.java) != null) return@invokeLater
        val handler = InlineCompletion.getHandlerOrNull(editor) ?: return@invokeLater
        val events = InlineCompletionEvent.ManualCall.createForProviders(editor, MLCompletionManualCallPurpose.LookupItemInserted)
        events.invokeUntilSessionCreated(handler)
      }
    }
  }
}
