// Stand-in for the notebook UI layer's editor modes: command mode (cells as units) and edit mode (text).
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

enum class NotebookEditorMode { EDIT, COMMAND }

private val MODE_KEY = Key<NotebookEditorMode>("NOTEBOOK_EDITOR_MODE")

val Editor.currentMode: NotebookEditorMode get() = getUserData(MODE_KEY) ?: NotebookEditorMode.EDIT

fun Editor.setMode(mode: NotebookEditorMode) = putUserData(MODE_KEY, mode)

@JvmName("setModeOf")
fun setMode(editor: Editor, mode: NotebookEditorMode) = editor.setMode(mode)
