/*
 * Defines a language with no associated file type, identified by ID, which
 * CommitMessagesEditorLanguageResolver assigns to commit message editors for completion.
 */
package com.intellij.fullLine.vcs

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import org.jetbrains.annotations.NonNls

internal object CommitMessageFakeLanguage : Language(CommitMessageFakeLanguage.ID) {
  const val ID: @NonNls String = "fake_commit_message"

  override val displayName: String get() = "Commit Message Window (fake language)"

  override val associatedFileType: LanguageFileType? get() = null
}
