// Stand-in for the IDE's editor action handlers (Backspace, Delete, ...): a handler may wrap the original one.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

abstract class EditorActionHandler {
  open fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true

  fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean =
    isEnabledForCaret(editor, caret ?: editor.caretModel.primaryCaret, dataContext)

  protected open fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {}

  fun execute(editor: Editor, contextCaret: Caret?, dataContext: DataContext?) = doExecute(editor, contextCaret, dataContext)
}
