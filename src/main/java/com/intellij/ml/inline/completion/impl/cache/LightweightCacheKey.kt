package com.intellij.ml.inline.completion.impl.cache

import com.intellij.openapi.editor.Editor
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Where a proposal was made: the file, the caret offset and hashes of the text before and after it. A proposal made at
 * one key can be reused at a later key of the same file when the text typed in between is the proposal's start.
 */
data class LightweightCacheKey(
  val filePath: FileId,
  val offset: Int,
  /** Polynomial hash of the text before the offset, so it can be extended by typed text. */
  val hashBeforeOffset: Long,
  /** Hash of the text after the offset. */
  val postfixHash: Int,
  /** Hash of the text after the offset with whitespace left out. */
  val postfixHashRelaxed: Int,
  /** The text after the offset up to the end of its line. */
  val lineSuffix: String,
) {
  sealed class FileId {
    data class FilePath(val path: String) : FileId()
    data class NoFileEditor(val id: Int) : FileId()
    object Unknown : FileId()
  }

  /** Whether a proposal made at [cached] may be shown here when its first characters are [typed]. */
  internal fun extends(cached: LightweightCacheKey, typed: CharSequence): Boolean =
    filePath == cached.filePath && offset - cached.offset == typed.length &&
    postfixHashRelaxed == cached.postfixHashRelaxed && extendHash(cached.hashBeforeOffset, typed) == hashBeforeOffset

  companion object {
    private const val BASE = 1_000_003L

    /**
     * Polynomial hash that can be extended, e.g. extendHash(extendHash(0, "ab"), "c") ==
     * extendHash(0, "abc"). Long overflow wraps around, and the equality still holds.
     */
    private fun extendHash(hash: Long, text: CharSequence): Long = text.fold(hash) { h, c -> h * BASE + c.code }

    /**
     * Reads the document text and the caret, hence the read lock.
     */
    @RequiresReadLock
    fun of(editor: Editor): LightweightCacheKey {
      val text = editor.document.charsSequence
      val offset = editor.caretModel.offset
      // From the caret to the end of the document; the postfix hashes and the line suffix all come
      // from it.
      val after = text.subSequence(offset, text.length)
      // Editors without a file are told apart by the identity hash of their document.
      val fileId = editor.virtualFile?.let { FileId.FilePath(it.path) } ?: FileId.NoFileEditor(System.identityHashCode(editor.document))
      return LightweightCacheKey(
        filePath = fileId,
        offset = offset,
        hashBeforeOffset = extendHash(0, text.subSequence(0, offset)),
        postfixHash = after.toString().hashCode(),
        postfixHashRelaxed = after.filterNot { it.isWhitespace() }.toString().hashCode(),
        lineSuffix = after.takeWhile { it != '\n' }.toString(),
      )
    }
  }
}
