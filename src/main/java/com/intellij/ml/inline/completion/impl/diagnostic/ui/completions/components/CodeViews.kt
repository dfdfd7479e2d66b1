/*
 * Builds a read-only editor component that shows a code snippet. The text is wrapped in an
 * in-memory virtual file, its document is fetched under a read action, and then on the EDT a
 * viewer editor is created, configured and given range highlighters. The editor lives as long as
 * the supplied Disposable, which releases it when disposed. Gutter line numbers are shifted by a
 * caller-given offset, so the snippet can show where it sits in a larger text.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LineNumberConverter
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorMarkupModel
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.findDocument
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun createFile(content: String, fileType: FileType): LightVirtualFile =
  LightVirtualFile("temp", fileType, content).also {
    // An unknown file type is replaced with plain text before the file feeds the document and the
    // highlighter.
    if (it.fileType == UnknownFileType.INSTANCE) it.fileType = PlainTextFileType.INSTANCE
  }

/**
 * Called only from createCodeViewerComponent, inside its EDT context, with a document already
 * obtained for the same file.
 */
private fun createViewEditor(file: LightVirtualFile, document: Document,
                             lineNumbersOffset: Int,
                             disposable: Disposable): EditorEx {
  val editorFactory = EditorFactory.getInstance()
  val editor = editorFactory.createViewer(document, null) as EditorEx
  // Releasing is registered right after creation, so the factory-created editor is released
  // whenever the owner is disposed.
  disposable.whenDisposed { editorFactory.releaseEditor(editor) }
  editor.setFile(file)
  editor.isCaretEnabled = true
  // The highlighter is built from the file, so coloring follows its file type, which is plain text
  // after the fallback above.
  editor.highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(null, file)
  (editor.markupModel as EditorMarkupModel).isErrorStripeVisible = false
  editor.settings.apply {
    isDndEnabled = false
    isLineNumbersShown = true
    additionalLinesCount = 0
    isLineMarkerAreaShown = false
    isFoldingOutlineShown = false
    isRightMarginShown = false
    isShowIntentionBulb = false
    // Long lines wrap to the component width, but no wrap markers are drawn.
    isUseSoftWraps = true
    isPaintSoftWraps = false
    isRefrainFromScrolling = true
    isAdditionalPageAtBottom = false
    isCaretRowShown = false
  }
  // Shifts displayed line numbers so the snippet shows its position in the original file
  editor.gutterComponentEx.lineNumberConverter = object : LineNumberConverter {
    // Sizes the gutter from the largest shown number: a 10-line document with offset 40 reports
    // 50.
    override fun getMaxLineNumber(editor: Editor): Int = document.lineCount + lineNumbersOffset
    override fun convert(editor: Editor, lineNumber: Int): Int =
      lineNumber + lineNumbersOffset
  }
  return editor
}

private fun applyHighlighting(editor: Editor,
                              suggestionHighlightingRange: TextRange?,
                              customHighlighting: List<Pair<TextRange, TextAttributes>>) {
  suggestionHighlightingRange?.let {
    // The suggestion range gets a purple wavy underline on layer 100, below the custom highlights
    // on layer 200, so those are drawn on top where they overlap.
    editor.markupModel.addRangeHighlighter(it.startOffset, it.endOffset, 100,
                                           TextAttributes().apply {
                                             withAdditionalEffect(EffectType.WAVE_UNDERSCORE,
                                                                  JBColor(Color(204, 102, 255),
                                                                          Color(204, 102, 255)))
                                           }, HighlighterTargetArea.EXACT_RANGE)
  }
  // Each custom pair is added as given, with its own attributes and exact range.
  customHighlighting.forEach { (range, attributes) ->
    editor.markupModel.addRangeHighlighter(range.startOffset, range.endOffset, 200,
                                           attributes, HighlighterTargetArea.EXACT_RANGE)
  }
}

/**
 * Callers supply the snippet, an optional suggestion range, the file type, the gutter offset and
 * the owner of the editor's lifetime. customHighlighting defaults to none.
 */
internal suspend fun createCodeViewerComponent(code: String,
                                               suggestionHighlightingRange: TextRange?,
                                               fileType: FileType,
                                               lineNumbersOffset: Int,
                                               disposable: Disposable,
                                               customHighlighting: List<Pair<TextRange, TextAttributes>> = emptyList()): JComponent {
  val file = createFile(code, fileType)
  // A null document aborts with an error instead of building an empty viewer.
  val document = readAction { file.findDocument() } ?: error("Can't create inmemory document")
  // Editor creation and markup changes run on the EDT, and the editor's Swing component is
  // returned from there.
  return withContext(Dispatchers.EDT) {
    val editor = createViewEditor(file, document, lineNumbersOffset, disposable)
    applyHighlighting(editor, suggestionHighlightingRange, customHighlighting)
    editor.component
  }
}
