/*
 * Keeps, per editor, one line of text that the user has just removed through consecutive
 * backspace, delete or cut actions, so that it can be read back while the caret and document stay
 * unchanged. ActionHandler wraps the original editing handler. Before running it, the handler
 * clears the pending fragment. RemovalsListener records the text removed by the single deletion
 * that the action causes. Afterwards the handler decides whether that text extends the stored line
 * to the left or to the right and passes it to updateWith. An insertion, a second deletion within
 * one action, a newline or an overlong line resets the state.
 */
package com.intellij.ml.llm.completion.cloud.inline.removals

import com.intellij.codeInsight.inline.completion.InlineCompletionHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionInstallListener
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface EditorRemovalsHistory {
  /**
   * Return non-empty line that was removed previously in editor.
   * Return null if such line doesn't exist or it is outdated.
   */
  @RequiresReadLock
  fun getLastRemovedLine(): String?

  private class Impl(private val editor: Editor) : EditorRemovalsHistory {
    // Caret offset after the last accepted removal; the next removal must start exactly here to be
    // merged into lastLine.
    private var lastCaretOffset: Int? = null
    private var lastLineNumber: Int? = null
    private var lastLine: String? = null
    private var lastRemovedFragment: String? = null
    // Document modification stamp taken after the last update; any later edit changes it and makes
    // lastLine stale.
    private var lastTimestamp: Long? = null

    init {
      val disposable = Disposer.newDisposable("cloud.completion.deletions.listener")
      editor.document.addDocumentListener(RemovalsListener(this), disposable)
      EditorUtil.disposeWithEditor(editor, disposable)
    }

    // Returns the stored line only if the caret offset, its line number and the modification stamp
    // all still match the last update; otherwise it clears everything and returns null. A
    // never-set offset is null, so it never equals the caret offset and also leads to a reset.
    override fun getLastRemovedLine(): String? {
      ThreadingAssertions.assertReadAccess()

      val caretOffset = editor.caretModel.offset
      val lineNumber = editor.document.getLineNumber(caretOffset)
      when {
        lastCaretOffset != caretOffset -> reset()
        lastLineNumber != lineNumber -> reset()
        (lastTimestamp == null || lastTimestamp != editor.document.modificationStamp) -> reset()
      }
      return lastLine
    }

    // Holds only the first fragment reported during one action. A second call while a fragment is
    // pending clears it, so an action that removes text twice yields nothing. Calling with null
    // always leaves the slot empty. Fragments longer than MAX_LINE_SIZE are dropped.
    fun setSingleLastRemovedFragment(fragment: String?) {
      ThreadingAssertions.assertEventDispatchThread()

      if (lastRemovedFragment == null) {
        lastRemovedFragment = if (fragment != null && fragment.length <= MAX_LINE_SIZE) {
          fragment
        } else {
          null
        }
      } else {
        lastRemovedFragment = null
      }
    }

    // Consumes the pending fragment, so each action's removal is read at most once.
    fun retrieveLastRemovedFragment(): String? {
      ThreadingAssertions.assertEventDispatchThread()

      val fragment = lastRemovedFragment
      lastRemovedFragment = null
      return fragment
    }

    fun updateWith(removedFragment: String,
                   finalCaretOffset: Int,
                   lineNumber: Int,
                   initialCaretOffset: Int,
                   addToRight: Boolean) {
      ThreadingAssertions.assertEventDispatchThread()

      if ('\n' in removedFragment) {
        reset()
        return
      }

      // A removal on another line, or one that does not start where the previous one ended, starts
      // a new line instead of extending the old one.
      if (lastLineNumber != lineNumber) {
        initWith(removedFragment, finalCaretOffset, lineNumber)
        return
      }
      if (lastCaretOffset != initialCaretOffset) {
        initWith(removedFragment, finalCaretOffset, lineNumber)
        return
      }

      lastCaretOffset = finalCaretOffset
      // Example: with the caret at 10, backspace removes "c" and the stored line becomes "c" with
      // offset 9. The next backspace starts at 9, ends at 8 and removes "b", which is prepended to
      // give "bc". With delete the caret stays put, so fragments are appended.
      if (addToRight) {
        lastLine = (lastLine ?: "") + removedFragment
      } else {
        lastLine = removedFragment + (lastLine ?: "")
      }
      lastTimestamp = editor.document.modificationStamp

      // The accumulated line is capped; once it exceeds MAX_LINE_SIZE, the history is discarded
      // rather than trimmed.
      if ((lastLine?.length ?: 0) > MAX_LINE_SIZE) {
        reset()
      }
    }

    fun reset() {
      ThreadingAssertions.assertReadAccess()

      lastCaretOffset = null
      lastLineNumber = null
      lastLine = null
      lastRemovedFragment = null
      lastTimestamp = null
    }

    private fun initWith(removedFragment: String, caretOffset: Int, lineNumber: Int) {
      // Leaves the current state unchanged when the fragment contains a newline or is too long.
      if ('\n' in removedFragment || removedFragment.length > MAX_LINE_SIZE) return
      reset()
      lastCaretOffset = caretOffset
      lastLineNumber = lineNumber
      lastLine = removedFragment
      lastRemovedFragment = null
      lastTimestamp = editor.document.modificationStamp
    }
  }

  private class RemovalsListener(private val history: Impl) : BulkAwareDocumentListener {
    override fun documentChangedNonBulk(event: DocumentEvent) {
      runReadAction {
        // Only a pure removal, where text was deleted and nothing was inserted, is reported; an
        // insertion or a replacement clears the history.
        if (event.newLength <= 0 && event.oldLength != 0) {
          val oldFragment = event.oldFragment.toString()
          history.setSingleLastRemovedFragment(oldFragment)
        } else {
          history.reset()
        }
      }
    }
  }

  private class Initializer : InlineCompletionInstallListener {
    override fun handlerInstalled(editor: Editor, handler: InlineCompletionHandler) {
      init(editor)
    }

    override fun handlerUninstalled(editor: Editor, handler: InlineCompletionHandler) {
      remove(editor)
    }
  }

  private class ActionHandler(private val originalHandler: EditorActionHandler) : EditorActionHandler() {
    private fun invokeOriginalHandler(editor: Editor, caret: Caret?, dataContext: DataContext?) {
      if (!originalHandler.isEnabled(editor, caret, dataContext)) return

      originalHandler.execute(editor, caret, dataContext)
    }

    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
      return originalHandler.isEnabled(editor, caret, dataContext)
    }

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
      // Editors without an installed history get the plain original behaviour.
      val history = get(editor) as? Impl
      if (history == null) {
        invokeOriginalHandler(editor, caret, dataContext)
        return
      }
      if (editor.caretModel.caretCount > 1) {
        /**
         * Do not touch multi-caret editors
         */
        invokeOriginalHandler(editor, caret, dataContext)
        return
      }

      val initialCaretOffset = editor.caretModel.offset
      // Clears any leftover fragment so that only deletions made by this action are seen
      // afterwards.
      history.setSingleLastRemovedFragment(null)
      val initialSelection = editor.selectionModel.selectedText
      val initialSelectionRange = editor.caretModel.primaryCaret.selectionRange.takeIf { it.length > 0 }

      // Proceeds only when the selected text and the primary caret's non-empty selection range
      // agree on whether a selection exists.
      if ((initialSelection != null) != (initialSelectionRange != null)) {
        invokeOriginalHandler(editor, caret, dataContext)
        return
      }

      invokeOriginalHandler(editor, caret, dataContext)

      val lastRemovedFragment = history.retrieveLastRemovedFragment()?.takeIf { it.isNotEmpty() }
      // No single usable removal happened, or a selection is still present, so the action is not
      // treated as a removal.
      if (lastRemovedFragment == null || editor.selectionModel.selectedText != null) {
        history.reset()
        return
      }

      val finalCaretOffset = editor.caretModel.offset
      val finalLineNumber = editor.document.getLineNumber(finalCaretOffset)

      val initialCaretOffsetWhereAdded: Int
      val addToRight: Boolean
      // Example: the caret is at 10, and backspace leaves it at 9 after removing one character;
      // since 1 == 10 - 9, the fragment is prepended.
      if (initialSelectionRange == null) {
        /** ------ BACKSPACE, DELETE ------ */
        if (lastRemovedFragment.length == initialCaretOffset - finalCaretOffset) {
          /** ------ BACKSPACE ------ */
          initialCaretOffsetWhereAdded = initialCaretOffset
          addToRight = false
        }
        else if (finalCaretOffset == initialCaretOffset) {
          /** ------ DELETE ------ */
          initialCaretOffsetWhereAdded = initialCaretOffset
          addToRight = true
        }
        else {
          history.reset()
          return
        }
      }
      else {
        /** ------ CUT ------ */
        if (lastRemovedFragment == initialSelection) {
          // With selection 5..8 and the caret at 5, the previous removal must have ended at 8, so
          // the text is prepended. With the caret at 8, the matching position is 5, and the text
          // is appended.
          when (initialCaretOffset) {
            initialSelectionRange.startOffset -> {
              initialCaretOffsetWhereAdded = initialSelectionRange.endOffset
              addToRight = false
            }
            initialSelectionRange.endOffset -> {
              initialCaretOffsetWhereAdded = initialSelectionRange.startOffset
              addToRight = true
            }
            else -> {
              history.reset()
              return
            }
          }
        }
        else {
          history.reset()
          return
        }
      }

      history.updateWith(lastRemovedFragment, finalCaretOffset, finalLineNumber, initialCaretOffsetWhereAdded, addToRight)
    }
  }

  companion object {
    /**
     * Upper bound on the length of a single fragment and of the accumulated line.
     */
    private const val MAX_LINE_SIZE = 150

    private val KEY = Key.create<EditorRemovalsHistory>("cloud.completion.removals.history")

    private fun init(editor: Editor) {
      editor.putUserData(KEY, Impl(editor))
    }

    private fun remove(editor: Editor) {
      editor.putUserData(KEY, null)
    }

    /**
     * Returns null for editors where no inline completion handler is installed.
     */
    fun get(editor: Editor): EditorRemovalsHistory? {
      return editor.getUserData(KEY)
    }
  }
}
