package com.intellij.ml.inline.completion.impl.session

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * The state of one ML completion request in an editor: the document it was started on and the PSI element at the
 * caret. It stays valid while the document is unchanged and the element is alive, so pipeline steps can stop early.
 */
class MLCompletionSession private constructor(private val editor: Editor) {
  /**
   * Taken at creation; any later edit of the document makes the session invalid.
   */
  private val modificationStamp: Long = editor.document.modificationStamp

  /**
   * Volatile so a position set on one thread is seen by isValid on another.
   */
  @Volatile
  private var position: PsiElement? = null

  fun initializePosition(element: PsiElement) {
    position = element
  }

  @RequiresReadLock
  fun isValid(): Boolean {
    if (editor.isDisposed) return false
    if (editor.document.modificationStamp != modificationStamp) return false
    // Before initializePosition is called, only the editor and document checks decide.
    return position?.isValid ?: true
  }

  companion object {
    private val KEY = Key.create<MLCompletionSession>("ml.inline.completion.session")

    /** Starts a new session for [editor], replacing the previous one. */
    @RequiresReadLock
    fun createIfPossible(editor: Editor): MLCompletionSession? {
      if (editor.isDisposed) return null
      // putUserData replaces any earlier session, so getOrNull returns the latest one, which may
      // already be invalid.
      return MLCompletionSession(editor).also { editor.putUserData(KEY, it) }
    }

    fun getOrNull(editor: Editor): MLCompletionSession? = editor.getUserData(KEY)
  }
}
