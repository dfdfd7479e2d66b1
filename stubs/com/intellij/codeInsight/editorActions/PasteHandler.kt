// Stand-in for the IDE's paste handler of editors: it inserts the clipboard's text at the caret, in place of the selection.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.util.Producer
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

open class PasteHandler(private val originalAction: EditorActionHandler?) : EditorActionHandler() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) = execute(editor, dataContext ?: DataContext.EMPTY_CONTEXT, null)

  open fun execute(editor: Editor, dataContext: DataContext, producer: Producer<out Transferable>?) {
    val text = (producer?.produce() ?: CopyPasteManager.getInstance().contents)
      ?.takeIf { it.isDataFlavorSupported(DataFlavor.stringFlavor) }?.getTransferData(DataFlavor.stringFlavor) as? String ?: return
    // Only the primary caret gets the text here, with no paste preprocessing, reformatting or
    // multi-caret handling as in the IDE's handler.
    val caret = editor.caretModel.primaryCaret
    val start = if (caret.hasSelection) caret.selectionStart else caret.offset
    val end = if (caret.hasSelection) caret.selectionEnd else caret.offset
    editor.document.replaceString(start, end, text)
    caret.moveToOffset(start + text.length)
  }
}
