/*
 * Checks that a commit message editor is completed through the commit messages client. That client
 * uses the branch named in the project's .git/HEAD, so "Fix login" is completed from the branch
 * name fix-login-timeout.
 */
package com.intellij.ml.llm.vcs.completion

import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.completion.cloud.suggest
import com.intellij.ml.llm.completion.cloud.withModelServer
import com.intellij.ml.llm.core.models.INLINE_COMPLETION_PROFILE
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class CommitMessagesClientTest {
  @Test
  fun `a commit message is completed by the commit messages client with the branch it goes to`() = withModelServer {
    // Sets the inline completion profile as the only completion profile for this test.
    service<LlmProfileService>().completionProfiles = listOf(INLINE_COMPLETION_PROFILE)
    val editor = cloudEditor("Fix login<caret>", "COMMIT_EDITMSG")
    File(editor.project!!.basePath, ".git").mkdirs()
    // HEAD points at refs/heads/fix-login-timeout, and that branch name is where "-timeout" comes
    // from.
    File(editor.project!!.basePath, ".git/HEAD").writeText("ref: refs/heads/fix-login-timeout\n")
    assertEquals("-timeout", suggest(editor))
  }
}
