/*
 * Describes enclosures for completion in commit messages: round and square brackets are open and
 * close pairs, and the backtick is the only quote character.
 */
package com.intellij.fullLine.vcs

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionBraceMatcher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.openapi.fileTypes.FileType

internal class CommitMessagesEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  override val definition: MLCompletionEnclosuresDefinition = MLCompletionEnclosuresDefinition(
    openToClose = mapOf('(' to ')', '[' to ']'),
    quotes = setOf('`'),
  )

  /**
   * Brace matching gets an empty pairs list whatever the file type and language, so it pairs no
   * characters at all.
   */
  override fun getBraceMatcher(fileType: FileType, language: Language): MLCompletionBraceMatcher {
    return MLCompletionBraceMatcher.PairsBased(emptyList())
  }
}
