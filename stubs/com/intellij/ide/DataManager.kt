// Stand-in for the IDE's data manager: a component's data context holds the project of the open project list's first entry.
package com.intellij.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.ProjectManager

class DataManager {
  fun getDataContext(component: java.awt.Component?): DataContext =
    DataContext { key -> if (key == CommonDataKeys.PROJECT.name) ProjectManager.openProjects.firstOrNull() else null }

  /** The data context of the focused component; the start has none focused, so it is the project's. */
  fun getDataContextFromFocusAsync(): org.jetbrains.concurrency.Promise<DataContext> =
    org.jetbrains.concurrency.resolvedPromise(getDataContext(null))

  companion object {
    // A new manager per call; the IDE's is one service.
    @JvmStatic
    fun getInstance(): DataManager = DataManager()
  }
}
