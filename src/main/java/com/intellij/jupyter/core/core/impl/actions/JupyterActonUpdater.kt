package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Decides whether a notebook action is enabled and visible from providers; [derive] makes an
 * updater with this one's providers and more.
 */
class JupyterActonUpdater private constructor(private val providers: List<Provider>,
                                               private val customizers: List<(JupyterEditorAction, AnActionEvent) -> Unit>) {
  /**
   * The builder is applied once, and its lists are copied, so later changes to the builder do not
   * reach this updater.
   */
  constructor(configure: Builder.() -> Unit) : this(Builder().apply(configure))

  private constructor(builder: Builder) : this(builder.providers.toList(), builder.customizers.toList())

  /**
   * With affectsVisibility set, a false check hides and disables the action; without it, a false
   * check only disables it.
   */
  internal class Provider(val affectsVisibility: Boolean, val check: (JupyterEditorAction, AnActionEvent) -> Boolean)

  class Builder {
    internal val providers = mutableListOf<Provider>()

    fun addEnabledAndVisibleProvider(check: (JupyterEditorAction, AnActionEvent) -> Boolean) {
      providers += Provider(true, check)
    }

    fun addEnabledProvider(check: (JupyterEditorAction, AnActionEvent) -> Boolean) {
      providers += Provider(false, check)
    }

    /** Adjusts the presentation (text, icon) after the other providers decided. */
    fun addVisualCustomizer(customizer: (JupyterEditorAction, AnActionEvent) -> Unit) {
      // Customizers run in the order they were added, and only for visible actions.
      customizers += customizer
    }

    internal val customizers = mutableListOf<(JupyterEditorAction, AnActionEvent) -> Unit>()

    /** Enabled and visible only while the notebook editor is in command mode. */
    fun availableOnlyInCommandMode() = addEnabledAndVisibleProvider { _, e ->
      com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
    }
  }

  /**
   * This updater stays unchanged. The new one checks these providers first, then the added ones,
   * and runs customizers in that order too.
   */
  fun derive(configure: Builder.() -> Unit): JupyterActonUpdater =
    Builder().apply(configure).let { JupyterActonUpdater(providers + it.providers, customizers + it.customizers) }

  /**
   * All providers must pass, visibility ones included; this stops at the first false and is true
   * when there are none.
   */
  fun isEnabled(action: JupyterEditorAction, e: AnActionEvent): Boolean = providers.all { it.check(action, e) }

  /** Updates the presentation and, when the action is enabled, lets [onEnabled] refine it. */
  fun update(action: JupyterEditorAction, e: AnActionEvent, onEnabled: () -> Unit) {
    update(action, e)
    // Reads the presentation that update has just set, so onEnabled runs only when every check
    // passed.
    if (e.presentation.isEnabled && e.presentation.isVisible) onEnabled()
  }

  fun update(action: JupyterEditorAction, e: AnActionEvent) {
    // Visibility checks run first. When they fail, the enable-only checks are never evaluated,
    // because && short-circuits.
    val visible = providers.filter { it.affectsVisibility }.all { it.check(action, e) }
    e.presentation.isVisible = visible
    e.presentation.isEnabled = visible && providers.filter { !it.affectsVisibility }.all { it.check(action, e) }
    // Customizers also run for actions that are visible but disabled.
    if (visible) customizers.forEach { it(action, e) }
  }
}
