// Stand-in for the IDE's Editor, caret model and editor factory.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile

interface Editor : UserDataHolder {
  val document: Document
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val project: Project?
  val virtualFile: VirtualFile?
  val isDisposed: Boolean
  val isViewer: Boolean
  val isOneLineMode: Boolean
  val editorKind: EditorKind
  val component: javax.swing.JComponent
  val contentComponent: javax.swing.JComponent
  val scrollingModel: ScrollingModel get() = object : ScrollingModel {}
  /** Lines have one fixed height here; a visual position is its logical one (no folding or soft wraps). */
  val lineHeight: Int get() = 16
  fun offsetToLogicalPosition(offset: Int): LogicalPosition =
    document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }
  fun logicalToVisualPosition(position: LogicalPosition): VisualPosition = VisualPosition(position.line, position.column)
  /**
   * Assumes 8 pixels per column and the fixed line height, unlike the IDE, which measures with the
   * editor font.
   */
  fun visualPositionToXY(position: VisualPosition): java.awt.Point = java.awt.Point(position.column * 8, position.line * lineHeight)
  val colorsScheme: com.intellij.openapi.editor.colors.EditorColorsScheme
    get() = com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().globalScheme
  val softWrapModel: SoftWrapModel get() = SoftWrapModel.NONE
  val markupModel: com.intellij.openapi.editor.markup.MarkupModel
  /**
   * A new highlighter is built on every read, unlike the IDE's editor, which keeps one.
   */
  val highlighter: com.intellij.openapi.editor.highlighter.EditorHighlighter
    get() = com.intellij.openapi.editor.ex.util.LexerEditorHighlighter(colorsScheme)
}

/** Soft wraps of an editor; this host's editors never wrap. */
interface SoftWrapModel {
  val isSoftWrappingEnabled: Boolean
  fun setSoftWrapPainter(painter: com.intellij.openapi.editor.impl.softwrap.SoftWrapPainter) {}

  companion object {
    val NONE: SoftWrapModel = object : SoftWrapModel {
      override val isSoftWrappingEnabled: Boolean get() = false
    }
  }
}

/** Inline and after-line-end inlays of an editor. */
interface Inlay<T> {
  val renderer: T
  fun update()
}

/**
 * Inlays are keyed by line and added ready-made; the IDE's model takes an offset and a renderer
 * and creates the inlay.
 */
class InlayModel {
  private val afterLineEnd = mutableMapOf<Int, MutableList<Inlay<*>>>()

  fun addAfterLineEndElement(line: Int, inlay: Inlay<*>) { afterLineEnd.getOrPut(line) { mutableListOf() } += inlay }

  fun getAfterLineEndElementsForLogicalLine(line: Int): List<Inlay<*>> = afterLineEnd[line].orEmpty()
}

object HighlighterColors {
  @JvmField val TEXT: com.intellij.openapi.editor.colors.TextAttributesKey = com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey("TEXT")
}

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }

interface Caret : UserDataHolder {
  val editor: Editor
  val offset: Int
  val selectionStart: Int
  val selectionEnd: Int
  val hasSelection: Boolean get() = selectionStart != selectionEnd
  val selectionRange: com.intellij.openapi.util.TextRange get() = com.intellij.openapi.util.TextRange(selectionStart, selectionEnd)
  val logicalPosition: LogicalPosition
  /**
   * Always true by default, even after the caret's editor is released, unlike the IDE.
   */
  val isValid: Boolean get() = true
  fun moveToOffset(offset: Int)
  fun moveToLogicalPosition(position: LogicalPosition) = editor.document.let {
    val line = position.line.coerceIn(0, maxOf(0, it.lineCount - 1))
    moveToOffset(minOf(it.getLineStartOffset(line) + position.column, it.getLineEndOffset(line)))
  }
  fun removeSelection()
  fun setSelection(startOffset: Int, endOffset: Int)
}

data class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int)

data class VisualPosition(@JvmField val line: Int, @JvmField val column: Int)

interface CaretModel {
  fun runBatchCaretOperation(runnable: Runnable) = runnable.run()
  val currentCaret: Caret
  val primaryCaret: Caret
  val allCarets: List<Caret>
  val caretCount: Int get() = allCarets.size
  val offset: Int get() = currentCaret.offset
  val logicalPosition: LogicalPosition get() = currentCaret.logicalPosition
  fun moveToOffset(offset: Int) = currentCaret.moveToOffset(offset)
  fun moveToLogicalPosition(position: LogicalPosition) =
    currentCaret.moveToOffset(currentCaret.editor.document.let { it.getLineStartOffset(position.line.coerceIn(0, maxOf(0, it.lineCount - 1))) + position.column })
}

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }

/** Scrolling of a plain editor: there is no viewport here, so nothing moves. */
interface ScrollingModel {
  fun scrollToCaret(scrollType: ScrollType) {}
  fun scrollTo(position: LogicalPosition, scrollType: ScrollType) {}
}

interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int
  val selectedText: String?
  fun hasSelection(): Boolean = selectionStart != selectionEnd
  fun removeSelection()
  fun setSelection(startOffset: Int, endOffset: Int)
}

class EditorFactory private constructor() {
  private val editors = java.util.concurrent.CopyOnWriteArrayList<Editor>()

  val allEditors: Array<Editor> get() = editors.toTypedArray()

  fun createDocument(text: CharSequence): Document = DocumentImpl(text)
  fun createEditor(document: Document): Editor = createEditor(document, null)
  fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document, project, null, false).also { editors += it }
  fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean): Editor =
    EditorImpl(document, project, file, isViewer).also { editors += it }
  fun createViewer(document: Document): Editor = EditorImpl(document, null, null, true).also { editors += it }
  fun createViewer(document: Document, project: Project?): Editor = EditorImpl(document, project, null, true).also { editors += it }
  fun releaseEditor(editor: Editor) { editors.remove(editor); (editor as? EditorImpl)?.release() }
  fun getEditors(document: Document): Array<Editor> = editors.filter { it.document == document }.toTypedArray()
  /**
   * The project is ignored, so all editors of the document are returned; the IDE keeps only those
   * of that project.
   */
  fun getEditors(document: Document, project: Project?): Array<Editor> = getEditors(document)

  companion object {
    private val instance = EditorFactory()
    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}


/** Display options of an editor. */
class EditorSettings {
  var isLineNumbersAfterIcons: Boolean = false
  var isDndEnabled: Boolean = true
  var isLineNumbersShown: Boolean = true
  var additionalLinesCount: Int = 5
  var isLineMarkerAreaShown: Boolean = true
  var isFoldingOutlineShown: Boolean = true
  var isRightMarginShown: Boolean = true
  var isShowIntentionBulb: Boolean = true
  var isUseSoftWraps: Boolean = false
  var isPaintSoftWraps: Boolean = true
  var isRefrainFromScrolling: Boolean = false
  var isAdditionalPageAtBottom: Boolean = true
  var isCaretRowShown: Boolean = true
}

/** Numbers shown in the gutter for an editor's lines. */
interface LineNumberConverter {
  fun convert(editor: Editor, lineNumber: Int): Int?
  fun getMaxLineNumber(editor: Editor): Int?
}
