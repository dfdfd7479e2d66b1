/*
 * Checkbox action that shows and toggles whether the inline hint is rendered by reading and
 * writing the shouldRender flag in the shared completion settings state. Its update runs on the
 * EDT.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.CheckboxAction
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class MLCompletionSwitchInlineHintAction : CheckboxAction(
    MLCompletionMessageBundle.message("ml.completion.tooltip.action.inline.hint"), null, null
) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun isSelected(e: AnActionEvent): Boolean =
        MLCompletionSettings.getInstance().state.inlineHintState.shouldRender

    /**
     * Writes straight into the settings state, so later isSelected calls and renderers see the new
     * value.
     */
    override fun setSelected(e: AnActionEvent, state: Boolean) {
        MLCompletionSettings.getInstance().state.inlineHintState.shouldRender = state
    }
}
