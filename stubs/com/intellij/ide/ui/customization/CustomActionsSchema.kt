// Stand-in for the IDE's user-customized menus and toolbars: none are customized, so an action is the registered one.
package com.intellij.ide.ui.customization

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

class CustomActionsSchema {
  fun getCorrectedAction(id: String): AnAction? = ActionManager.getInstance().getAction(id)

  companion object {
    private val instance = CustomActionsSchema()
    @JvmStatic fun getInstance(): CustomActionsSchema = instance
  }
}
