// Stand-in for the IDE's action groups and toolbars: a toolbar is a plain panel with a button per action.
package com.intellij.openapi.actionSystem

import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  constructor(text: String?, description: String?, icon: javax.swing.Icon?) : this(text)
  /** Shown as a popup of its actions, not inline. */
  var isPopup: Boolean = false
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
  constructor() : this(*emptyArray<AnAction>())
  constructor(actions: List<AnAction>) : this(*actions.toTypedArray())

  private val children = actions.toMutableList()

  fun add(action: AnAction) {
    children += action
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

/** A line between actions of a group, with an optional title. */
class Separator private constructor(val text: String?) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    private val plain = Separator(null)
    @JvmStatic fun getInstance(): Separator = plain
    @JvmStatic fun create(): Separator = plain
    @JvmStatic fun create(text: String?): Separator = Separator(text)
  }
}

interface ActionToolbar {
  val component: JComponent
  var targetComponent: JComponent?

  companion object {
    @JvmField val DEFAULT_MINIMUM_BUTTON_SIZE: java.awt.Dimension = java.awt.Dimension(22, 22)
  }
}

internal class ActionToolbarImpl(group: ActionGroup) : ActionToolbar {
  /**
   * Made once from the group's children in this stub; the IDE's toolbar re-reads the group and
   * updates its buttons as the context changes.
   */
  override val component: JComponent = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
    group.getChildren(null).forEach { action ->
      // An action with a component of its own shows it, made for its updated presentation.
      if (action is com.intellij.openapi.actionSystem.ex.CustomComponentAction) {
        val presentation = Presentation().apply { text = action.templatePresentation.text }
        action.update(AnActionEvent(DataContext.EMPTY_CONTEXT, "Toolbar", presentation))
        add(action.createCustomComponent(presentation, "Toolbar").also { presentation.putClientProperty(com.intellij.openapi.actionSystem.ex.CustomComponentAction.COMPONENT_KEY, it) })
      }
      else add(com.intellij.openapi.actionSystem.impl.ActionButtonWithText(action))
    }
  }
  override var targetComponent: JComponent? = null
}
