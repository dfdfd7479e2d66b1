/*
 * Maps editors whose inline completion type is COMMIT_MESSAGES, the type
 * CommitMessagesEditorTypeResolver assigns, to CommitMessageFakeLanguage, and returns null for
 * every other editor.
 */
package com.intellij.fullLine.vcs

import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.lang.MLCompletionEditorLanguageResolver
import com.intellij.openapi.editor.Editor

internal class CommitMessagesEditorLanguageResolver : MLCompletionEditorLanguageResolver {
  override fun resolveCustomLanguageOrNull(editor: Editor): Language? =
    if (InlineCompletionEditorType.get(editor) == InlineCompletionEditorType.COMMIT_MESSAGES) CommitMessageFakeLanguage
    else null
}
