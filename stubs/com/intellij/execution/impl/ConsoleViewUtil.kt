// Stand-in for the IDE's console helpers: a console editor is a viewer over a document of its own.
package com.intellij.execution.impl

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project

object ConsoleViewUtil {
  @JvmStatic fun setupConsoleEditor(project: Project?, foldingOutlineShown: Boolean, lineMarkerAreaShown: Boolean): EditorEx =
    EditorFactory.getInstance().createViewer(EditorFactory.getInstance().createDocument(""), project) as EditorEx
}
