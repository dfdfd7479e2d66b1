// Stand-in for the IDE's settings dialog opened on a page id.
package com.intellij.ide.actions

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  @JvmStatic
  fun showSettingsDialog(project: Project?, idToSelect: String?, filter: String?) {
    // A null id opens nothing here, unlike the IDE.
    if (idToSelect != null) ShowSettingsUtil.getInstance().showSettingsDialog(project, idToSelect)
  }
}
