/*
 * Resolves a shortcut conflict between choosing a lookup item and inserting inline completion. In
 * LookupItemWhenCollision mode, when the top-level editor's inline session comes from the ML
 * provider, an active lookup has a current item, and both ChooseItemAction and
 * InsertInlineCompletionAction are candidates, it suppresses the inline insertion. Every other
 * case returns an empty list, so nothing is suppressed.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.inline.completion.InsertInlineCompletionAction
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.actions.ChooseItemAction
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageEditorUtil

internal class MLCompletionLookupActionPromoter : ActionPromoter {
  override fun suppress(actions: List<AnAction>, context: DataContext): List<AnAction> {
    // Without an editor in the context there is nothing to resolve, so nothing is suppressed.
    val editor = CommonDataKeys.EDITOR.getData(context) ?: return emptyList()

    return when (MLCompletionSettings.getInstance().uxMode()) {
      MLCompletionUxMode.LookupItemWhenCollision -> {
        // The inline session is looked up on the host editor, so an injected-language editor still
        // finds it.
        val topEditor = InjectedLanguageEditorUtil.getTopLevelEditor(editor)
        if (InlineCompletionSession.getOrNull(topEditor)?.provider !is MLInlineCompletionProvider) return emptyList()

        // The active lookup is read inside a read action, and a lookup without a current item
        // counts the same as no lookup at all.
        val item = runReadAction {
          val lookup = LookupManager.getActiveLookup(editor) ?: return@runReadAction null
          lookup.currentItem
        } ?: return emptyList()
        val hasChooseItemAction = actions.find<ChooseItemAction>() != null
        if (!hasChooseItemAction) return emptyList()
        // Suppress the inline insertion so that the lookup item is chosen
        listOf(actions.find<InsertInlineCompletionAction>() ?: return emptyList())
      }
      // In this mode both actions keep their normal priority.
      MLCompletionUxMode.Independent -> return emptyList()
    }
  }

  /**
   * Returns the first action that is an instance of T, or null when none is; the cast to T? is
   * safe because of the reified type check.
   */
  private inline fun <reified T> List<AnAction?>.find(): T? {
    return find { it is T } as T?
  }
}
