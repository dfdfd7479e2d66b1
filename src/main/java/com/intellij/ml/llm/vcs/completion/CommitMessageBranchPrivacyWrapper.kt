/*
 * Holds a raw branch name and returns it as a PSString marked with promised safety.
 */
package com.intellij.ml.llm.vcs.completion

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.extensions.ExternalPrivacyWrapper

internal class CommitMessageBranchPrivacyWrapper(private val branch: String) : ExternalPrivacyWrapper() {
  fun getBranch(): PSString = promisedSafety(branch)
}
