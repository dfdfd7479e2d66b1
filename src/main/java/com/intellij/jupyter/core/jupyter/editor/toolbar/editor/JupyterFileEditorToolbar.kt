/*
 * Builds an editor header that shows two action toolbars side by side: a left one built from the
 * user-customizable Jupyter group and a right one from the registered Jupyter right-side group.
 * Both toolbars take their data context from the component passed to the constructor. Once the
 * toolbars are built, callers look up specific buttons by action id among the rendered toolbar
 * children, either to anchor a balloon on the server chooser button or to fetch the visible
 * restart-kernel button.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.ide.ui.customization.CustomActionsSchema
import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.jupyter.core.jupyter.ui.showBalloon
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.impl.EditorHeaderComponent
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.TwoSideComponent
import java.awt.BorderLayout
import javax.swing.JComponent

/**
 * A Jupyter Editor Toolbar.
 *
 * Editor header with a customizable toolbar on the left and the Jupyter editor actions toolbar on the right.
 */
class JupyterFileEditorToolbar(
  toolbarContextComponent: JComponent,
) : EditorHeaderComponent() {

  /**
   * Built through the customization schema, so the user's edits to the group apply here;
   * getRestartKernelActionButton searches only this toolbar.
   */
  private val leftToolbar: ActionToolbar

  /**
   * notifyServerChooserBalloon searches only this toolbar.
   */
  private val rightToolbar: ActionToolbar

  init {
    val actionManager = ActionManager.getInstance()

    leftToolbar = createLeftEditorToolbarCustomized(toolbarContextComponent)

    // Both ids must resolve to action groups, because the unchecked casts fail during construction
    // otherwise.
    val rightToolbarActionGroup = actionManager.getAction("JupyterEditorRightToolbarActions") as ActionGroup
    val rightToolbarKebab = actionManager.getAction("JupyterEditorRightToolbarAdditionalActions") as ActionGroup

    rightToolbar = actionManager.createActionToolbar("EditorToolbar", rightToolbarActionGroup, true)
    // The additional-actions group is not added here; only its template presentation gets the
    // flag, so wherever that group is shown its dropdown arrow is hidden.
    rightToolbarKebab.templatePresentation.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, true)

    add(TwoSideComponent(leftToolbar.component, rightToolbar.component), BorderLayout.CENTER)
    // Actions on both toolbars resolve their data context from the notebook editor component.
    leftToolbar.targetComponent = toolbarContextComponent
    rightToolbar.targetComponent = toolbarContextComponent
  }

  fun notifyServerChooserBalloon(text: @NlsContexts.DialogMessage String, balloonStyle: BalloonStyle = BalloonStyle.ERROR) {
    // Searches only the direct children of the toolbar component, so the button is found only once
    // the toolbar has created its buttons; if no match is found, no balloon appears.
    val kernelActionButton = rightToolbar.component.components.find { component ->
      component is ActionButtonWithText &&
      ActionManager.getInstance().getId(component.action) == "JupyterServerChooserAction"
    } as? ActionButtonWithText ?: return

    kernelActionButton.showBalloon(text, balloonStyle)
  }

  /**
   * Returns null when the restart action is absent from the customized left group or its button is
   * hidden.
   */
  fun getRestartKernelActionButton(): ActionButton? {
    val actionManager = ActionManager.getInstance()
    return leftToolbar.component.components.find { component ->
      component is ActionButton &&
      component.isVisible &&
      actionManager.getId(component.action) == "JupyterRestartKernelAction"
    } as? ActionButton
  }

  private fun createLeftEditorToolbarCustomized(targetComponent: JComponent): ActionToolbar {

    val toolbarActionGroup = DefaultActionGroup()

    // If the schema returns null, the toolbar stays empty rather than failing.
    CustomActionsSchema.getInstance().getCorrectedAction("JupyterEditorLeftToolbarCustomizeActionsGroup")?.let { toolbarActionGroup.add(it) }

    val toolbar = ActionManager.getInstance().createActionToolbar(
      "JupyterEditorLeftToolbarCustomizeActionsGroup",
      toolbarActionGroup,
      true
    )
    toolbar.targetComponent = targetComponent
    return toolbar
  }
}
