/*
 * Gives an editor the COMMIT_MESSAGES inline completion type when CommitMessage.isCommitMessage
 * accepts its document, and null otherwise, which CommitMessagesEditorLanguageResolver then turns
 * into CommitMessageFakeLanguage.
 */
package com.intellij.fullLine.vcs

import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorTypeResolver
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vcs.ui.CommitMessage

class CommitMessagesEditorTypeResolver : InlineCompletionEditorTypeResolver {
  override fun getCustomEditorType(editor: Editor): InlineCompletionEditorType? =
    if (CommitMessage.isCommitMessage(editor.document)) InlineCompletionEditorType.COMMIT_MESSAGES
    else null
}
