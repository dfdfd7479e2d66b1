/*
 * Offers the inherited open-settings behaviour only over a Jupyter image output, and only when
 * both the IDE theme and the editor color scheme are dark.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.actions.JupyterOpenSettingsAction
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.JBColor

class OpenJupyterInversionSettingsAction : JupyterOpenSettingsAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val editor = e.editor

    // All five conditions must hold. The null check on the editor comes first, so isJupyter is
    // never called on null. Either a bright theme or a light editor scheme hides and disables the
    // action.
    presentation.isEnabledAndVisible = (editor != null && editor.isJupyter() && e.getData(ImageComponentWrapper.IMAGE_COMPONENT) != null
                                        && !JBColor.isBright() && EditorColorsManager.getInstance().isDarkEditor)
  }
}
