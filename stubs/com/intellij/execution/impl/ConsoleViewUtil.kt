// Stand-in for the IDE's console helpers: a console editor is a viewer over a document of its own.
package com.intellij.execution.impl

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project

object ConsoleViewUtil {
  /**
   * Ignores both flags, unlike the IDE.
   */
  @JvmStatic fun setupConsoleEditor(project: Project?, foldingOutlineShown: Boolean, lineMarkerAreaShown: Boolean): EditorEx =
    EditorFactory.getInstance().createViewer(EditorFactory.getInstance().createDocument(""), project) as EditorEx

  /** The filters that the registered console filter providers give; none are registered here. */
  @JvmStatic fun computeConsoleFilters(project: Project, consoleView: ConsoleViewImpl?, searchScope: com.intellij.psi.search.GlobalSearchScope): List<com.intellij.execution.filters.Filter> = emptyList()
}
