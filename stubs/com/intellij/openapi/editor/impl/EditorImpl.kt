// Stand-in for the IDE's editor implementation: a document with carets and a plain text component.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

class EditorImpl(
  override val document: Document,
  override val project: Project?,
  override val virtualFile: VirtualFile?,
  override var isViewer: Boolean,
  override val editorKind: EditorKind = EditorKind.MAIN_EDITOR,
) : UserDataHolderBase(), EditorEx {
  override var isDisposed: Boolean = false
    private set
  /**
   * Always false here, whatever mode the editor was made in; the IDE's editor reports the mode it
   * was set to.
   */
  override val isOneLineMode: Boolean get() = false
  override val markupModel: com.intellij.openapi.editor.ex.EditorMarkupModel = object : com.intellij.openapi.editor.ex.EditorMarkupModel {
    override val allHighlighters: MutableList<com.intellij.openapi.editor.markup.RangeHighlighter> = java.util.concurrent.CopyOnWriteArrayList()
    override var isErrorStripeVisible: Boolean = true
  }
  override val settings: com.intellij.openapi.editor.EditorSettings = com.intellij.openapi.editor.EditorSettings()
  override var isCaretEnabled: Boolean = true
  override var highlighter: com.intellij.openapi.editor.highlighter.EditorHighlighter = com.intellij.openapi.editor.ex.util.LexerEditorHighlighter(colorsScheme)
  override val gutterComponentEx: com.intellij.openapi.editor.ex.EditorGutterComponentEx = com.intellij.openapi.editor.ex.EditorGutterComponentEx()
  /** The file that a viewer shows, when it was set after creation. */
  var shownFile: VirtualFile? = virtualFile
    private set
  override fun setFile(file: VirtualFile) { shownFile = file }
  val inlayModel: com.intellij.openapi.editor.InlayModel = com.intellij.openapi.editor.InlayModel()
  /** Disposed when the editor is released. */
  val disposable: com.intellij.openapi.Disposable = com.intellij.openapi.util.Disposer.newDisposable()
  override val component: javax.swing.JComponent by lazy { javax.swing.JScrollPane(contentComponent) }
  override val contentComponent: javax.swing.JComponent by lazy { EditorComponentImpl(this) }
  val scrollPane: javax.swing.JScrollPane get() = component as javax.swing.JScrollPane
  private val foldingModel = FoldingModelImpl()
  fun getFoldingModel(): FoldingModelImpl = foldingModel
  /** The handler of the context menu; the stand-in shows no menu. */
  var popupHandler: ContextMenuPopupHandler? = null
    private set
  fun installPopupHandler(handler: ContextMenuPopupHandler) { popupHandler = handler }

  private val caret = CaretImpl()
  /**
   * Holds exactly one caret, so allCarets always has one entry, unlike the IDE's editor, which
   * supports several carets.
   */
  override val caretModel: CaretModel = object : CaretModel {
    override val currentCaret: Caret get() = caret
    override val primaryCaret: Caret get() = caret
    override val allCarets: List<Caret> get() = listOf(caret)
  }
  override val selectionModel: SelectionModel = object : SelectionModel {
    override val selectionStart: Int get() = caret.selectionStart
    override val selectionEnd: Int get() = caret.selectionEnd
    override val selectedText: String? get() = if (caret.hasSelection) document.text.substring(selectionStart, selectionEnd) else null
    override fun removeSelection() = caret.removeSelection()
    override fun setSelection(startOffset: Int, endOffset: Int) = caret.setSelection(startOffset, endOffset)
  }

  private val caretKeeper = object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
      if (caret.offset >= event.offset + event.oldLength) caret.moveToOffset(caret.offset + event.newLength - event.oldLength)
      else if (caret.offset > event.offset) caret.moveToOffset(event.offset + event.newLength)
    }
  }

  init { document.addDocumentListener(caretKeeper) }

  fun release() {
    isDisposed = true
    com.intellij.openapi.util.Disposer.dispose(disposable)
    document.removeDocumentListener(caretKeeper)
  }

  private inner class CaretImpl : UserDataHolderBase(), Caret {
    override val editor get() = this@EditorImpl
    override var offset: Int = 0
      private set
    override var selectionStart: Int = 0
      private set
    override var selectionEnd: Int = 0
      private set
    override val logicalPosition: LogicalPosition
      get() {
        val line = document.getLineNumber(offset)
        return LogicalPosition(line, offset - document.getLineStartOffset(line))
      }

    override fun moveToOffset(offset: Int) {
      this.offset = offset.coerceIn(0, document.textLength)
      removeSelection()
    }

    override fun removeSelection() { selectionStart = offset; selectionEnd = offset }
    override fun setSelection(startOffset: Int, endOffset: Int) { selectionStart = startOffset; selectionEnd = endOffset }
  }
}

/** The component that shows an editor's text, as it changes; views placed over the text (a notebook's cells) give its size. */
class EditorComponentImpl(val editor: EditorImpl) : javax.swing.JTextArea(editor.document.text) {
  init {
    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) { text = editor.document.text }
    }, editor.disposable)
  }

  override fun getPreferredSize(): java.awt.Dimension = layout?.takeIf { componentCount > 0 }?.preferredLayoutSize(this) ?: super.getPreferredSize()
}

/** Folding of an editor: the stand-in folds nothing and only keeps its listeners. */
class FoldingModelImpl {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<com.intellij.openapi.editor.event.FoldingListener>()
  fun addListener(listener: com.intellij.openapi.editor.event.FoldingListener, parentDisposable: com.intellij.openapi.Disposable) {
    listeners += listener
    com.intellij.openapi.util.Disposer.register(parentDisposable) { listeners -= listener }
  }
}
