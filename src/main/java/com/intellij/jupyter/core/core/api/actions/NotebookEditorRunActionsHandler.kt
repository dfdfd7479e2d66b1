/*
 * Declares the extension point for running selected notebook cells per language, and the lookup of
 * a language's handler.
 */
package com.intellij.jupyter.core.core.api.actions

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

/** Runs the cells of a notebook language's editor; registered per language. */
interface NotebookEditorRunActionsHandler {
  val language: String
  fun runSelectedCells(dataContext: DataContext)

  companion object {
    val EP_NAME = ExtensionPointName<NotebookEditorRunActionsHandler>("com.intellij.jupyter.notebookRunActionsHandler")

    // Compares the handler's string with Language.id; the first registered match wins, and null
    // means none.
    fun forLanguage(language: Language): NotebookEditorRunActionsHandler? = EP_NAME.extensionList.firstOrNull { it.language == language.id }
  }
}
