// Stand-in for the IDE's delete handler of a view's selection.
package com.intellij.ide

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext

interface DeleteProvider {
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  fun deleteElement(dataContext: DataContext)
  fun canDeleteElement(dataContext: DataContext): Boolean
}
