/*
 * Connects the platform's shortcut-hint callbacks to plugin state. Choice tracking delegates to
 * InlineShortcutChoiceComponentState. Hiding depends on the client kind and the UX mode. Disabling
 * depends on settings and on the onboarding tooltip.
 */
package com.intellij.ml.inline.completion.impl.inline.shortcut

import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintListener
import com.intellij.codeInsight.inline.completion.tooltip.onboarding.InlineCompletionOnboardingComponent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor

internal class InlineCompletionShortcutHintListenerImpl : InlineCompletionShortcutHintListener {
  /**
   * A getter, so the state instance is fetched again on each access instead of being stored.
   */
  private val choiceState get() = InlineShortcutChoiceComponentState.getInstance()

  override fun choiceMade() {
    choiceState.choiceMade()
  }

  override fun choiceShown() {
    choiceState.choiceShown()
  }

  override fun shouldShowChoice(): Boolean {
    return choiceState.shouldShowChoice()
  }

  override fun shouldHideHint(editor: Editor): Boolean {
    // Hints are always hidden for non-local clients and on a remote dev host, whatever the UX
    // mode.
    if (!ClientId.isLocal(ClientId.currentOrNull) || AppMode.isRemoteDevHost()) {
      return true
    }
    return when (MLCompletionSettings.getInstance().uxMode()) {
      MLCompletionUxMode.Independent -> false
      // In collision mode the hint is hidden only while an active lookup has at least one item. It
      // is read under a read action, and no lookup counts as not hidden.
      MLCompletionUxMode.LookupItemWhenCollision -> runReadAction {
        LookupManager.getActiveLookup(editor)?.items?.isNotEmpty() ?: false
      }
    }
  }

  override fun isHintDisabled(): Boolean {
    // Disabled when rendering is turned off or when onboarding wants its tooltip shown explicitly.
    return !MLCompletionSettings.getInstance().state.inlineHintState.shouldRender
           || InlineCompletionOnboardingComponent.getInstance().shouldExplicitlyDisplayTooltip()
  }
}
