package com.intellij.fullLine.vcs

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import org.jetbrains.annotations.NonNls

/**
 * Registered as a language so commit message editors can be told apart from code; it has no file
 * type.
 */
internal object CommitMessageFakeLanguage : Language(ID) {
  const val ID: @NonNls String = "fake_commit_message"

  override fun getDisplayName(): String = "Commit Message Window (fake language)"

  override fun getAssociatedFileType(): LanguageFileType? = null
}
