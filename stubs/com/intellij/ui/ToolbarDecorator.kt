// Stand-in for the IDE's list decorator: the list with add and remove buttons above it.
package com.intellij.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.Point
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/** The button a decorator action was started from. */
class AnActionButton(private val button: JComponent) {
  val dataContext: DataContext get() = com.intellij.ide.DataManager.getInstance().getDataContext(button)
  val preferredPopupPoint: RelativePoint get() = RelativePoint(button, Point(0, button.height))
}

fun interface AnActionButtonRunnable {
  fun run(button: AnActionButton)
}

fun interface AnActionButtonUpdater {
  fun isEnabled(e: com.intellij.openapi.actionSystem.AnActionEvent): Boolean
}

class ToolbarDecorator private constructor(private val component: JComponent) {
  private var addName = "Add"
  private var removeName = "Remove"
  private var addAction: AnActionButtonRunnable? = null
  private var removeAction: AnActionButtonRunnable? = null

  fun setAddActionName(name: String): ToolbarDecorator = apply { addName = name }
  fun setRemoveActionName(name: String): ToolbarDecorator = apply { removeName = name }
  fun setAddAction(action: AnActionButtonRunnable?): ToolbarDecorator = apply { addAction = action }
  fun setRemoveAction(action: AnActionButtonRunnable?): ToolbarDecorator = apply { removeAction = action }
  /**
   * The updater is ignored here, so the remove button stays enabled at all times, unlike the IDE's
   * decorator, which enables it only when the updater says so.
   */
  fun setRemoveActionUpdater(updater: AnActionButtonUpdater): ToolbarDecorator = this
  fun disableUpDownActions(): ToolbarDecorator = this

  fun createPanel(): JPanel {
    val buttons = JPanel()
    for ((name, action) in listOf(addName to addAction, removeName to removeAction)) {
      if (action == null) continue
      buttons.add(JButton(name).also { button -> button.addActionListener { action.run(AnActionButton(button)) } })
    }
    return JPanel(BorderLayout()).apply {
      add(buttons, BorderLayout.NORTH)
      add(component, BorderLayout.CENTER)
    }
  }

  companion object {
    @JvmStatic fun createDecorator(component: JComponent): ToolbarDecorator = ToolbarDecorator(component)
  }
}
