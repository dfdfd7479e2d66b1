// Stand-in for the IDE's editor tabs that show a component: the tab is a file editor of a file named after it.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import javax.swing.JComponent

object JComponentEditorProviderUtils {
  @JvmStatic fun openEditor(project: Project, title: String, component: JComponent) {
    // Only records and prints the tab; no file or file editor is opened here.
    FileEditorManager.getInstance(project).openComponentTab(title, component)
  }
}
