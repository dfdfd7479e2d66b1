/*
 * Shows an action group as a popup with speed search turned off and submenus that open on hover,
 * drawing rows with ListElementRenderer. After the popup appears, no row is selected.
 * createPopupComponent clears the list background and records visual paddings on the scroll pane,
 * so layout code can align with the selection highlight. When a submenu opens for an action that
 * implements GroupWithAdText, its text is placed on the child popup.
 */
package com.intellij.llmInstaller.ui.hub

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.WizardPopup
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

@ApiStatus.Internal
open class AIHubPopup(dataContext: DataContext, actionGroup: ActionGroup) :
  PopupFactoryImpl.ActionGroupPopup(null, null, actionGroup, dataContext, "AIHubPopup", PresentationFactory(), POPUP_OPTIONS, null) {
  init {
    speedSearch.isEnabled = false
    setShowSubmenuOnHover(true)
  }

  override fun getListElementRenderer(): ListCellRenderer<*>? {
    return ListElementRenderer(this)
  }

  override fun createPopupComponent(content: JComponent?): JComponent {
    val jbScrollPane = super.createPopupComponent(content) as JScrollPane
    val jList = UIUtil.findComponentOfType(jbScrollPane, JList::class.java)
    if (jList != null) {
      // With a null background, Swing takes the colour from the parent, so the list paints nothing
      // of its own.
      jList.background = null

      val leftInset: Int
      val rightInset: Int
      // In the new UI each side is the selection's LEFT_RIGHT_INSET plus the inner inset on that
      // side. For example, 8 plus 4 gives 12.
      if (ExperimentalUI.isNewUI()) {
        val leftRightInset = JBUI.CurrentTheme.Popup.Selection.LEFT_RIGHT_INSET.get()
        val innerInsets = JBUI.CurrentTheme.Popup.Selection.innerInsets()
        leftInset = leftRightInset + innerInsets.left
        rightInset = leftRightInset + innerInsets.right
      }
      else {
        // The classic UI uses a fixed 20 on both sides.
        leftInset = 20
        rightInset = 20
      }

      // visual paddings: list's top inset and the horizontal selection insets
      jbScrollPane.putClientProperty(DslComponentProperty.VISUAL_PADDINGS,
                                     UnscaledGaps((jList.insets ?: JBUI.emptyInsets()).top, leftInset, 0, rightInset))
    }
    return jbScrollPane
  }

  override fun afterShowSync() {
    // Runs once the popup is showing, so no row is highlighted until the user hovers or presses a
    // key.
    list.clearSelection()
  }

  override fun createPopup(parent: WizardPopup?, step: PopupStep<*>?, parentValue: Any?): WizardPopup? {
    val popup = super.createPopup(parent, step, parentValue)
    // parentValue is the item whose submenu is opening. Ad text is set only when it is an
    // ActionItem whose action implements GroupWithAdText and returns non-null text; otherwise the
    // child popup is left as is.
    val groupWithAdText = (parentValue as? PopupFactoryImpl.ActionItem)?.action as? GroupWithAdText
    groupWithAdText?.adText?.let { popup.setAdText(it) }
    return popup
  }

  /**
   * Lets a submenu action supply the ad text shown at the bottom of its popup.
   */
  interface GroupWithAdText {
    val adText: @Nls String?
  }
}
