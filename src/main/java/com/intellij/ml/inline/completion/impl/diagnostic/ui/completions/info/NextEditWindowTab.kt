/*
 * Diagnostics tab for a next-edit session that owns a side-tab container with three panels and
 * routes each incoming session message to the panel that shows it. Prompt and context messages go
 * to the context panel, model responses go to the inference panel and target files go to the diff
 * panel. All other message kinds change nothing. After every message, the container is asked to
 * select its last enabled tab. The panels only become enabled once their first data arrives.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.NextEditComputed
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditContextComposed
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditDiffAccepted
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditDiffShown
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditJumpAccepted
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditJumpShown
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditModelResponse
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditPromptComposed
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditProviderSelected
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionFinished
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionInvalidState
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditTargetFile
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditTriggered
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import javax.swing.JComponent

internal class NextEditWindowTab(parentDisposable: Disposable) : WindowTab {
  init {
    // Registering in init ties this tab's lifetime to the parent, and the three panels below in
    // turn use this tab as their disposable.
    Disposer.register(parentDisposable, this)
  }

  private val tabsPanel = SideTabs()
  override val component: JComponent = tabsPanel.component
  private val contextPanel = NextEditContextPanel("Context&Prompt", this)
  private val modelInferencePanel = NextEditInferencePanel("Model Inference", this)
  private val targetFilePanel = NextEditTargetFilePanel("Target file", this)
  init {
    // Insertion order fixes the tab order, which matters because the last enabled tab is selected
    // after each message.
    tabsPanel.insert(contextPanel)
    tabsPanel.insert(modelInferencePanel)
    tabsPanel.insert(targetFilePanel)
  }

  @RequiresBackgroundThread
  suspend fun addMessage(message: NextEditSessionMessagePayload) {
    // Only four message kinds update a panel; the rest hit empty branches but still reach the tab
    // selection below.
    when (message) {
      is NextEditTriggered -> { /* nothing */ }
      is NextEditPromptComposed -> contextPanel.addPrompt(message.prompt)
      is NextEditContextComposed -> contextPanel.addContext(message.payload)
      is NextEditModelResponse -> modelInferencePanel.addModelResponse(message)
      is NextEditComputed,
      is NextEditJumpShown,
      is NextEditJumpAccepted,
      is NextEditSessionFinished,
      is NextEditDiffShown,
      is NextEditDiffAccepted,
      is NextEditSessionInvalidState -> {
      }
      is NextEditProviderSelected -> { /* nothing */ }
      is NextEditTargetFile -> targetFilePanel.addTargetFile(message)
    }
    // Runs for every message, including ignored ones, so the selection is re-evaluated even when
    // no panel changed.
    tabsPanel.selectLastEnabled()
  }

  /**
   * Nothing is released here directly; Disposer disposes children registered under this tab when
   * the parent disposes it.
   */
  override fun dispose() {
  }
}
