/*
 * Triggers completion when the removed text, ignoring leading whitespace, starts with "super.".
 */
package com.intellij.ml.llm.completion.cloud.inline.removals

class CloudCompletionOnSuperCallRemovalTrigger : CloudCompletionOnRemovalTrigger {
  override fun shouldTriggerOnRemoval(removedText: String): Boolean {
    return removedText.trimStart().startsWith("super.")
  }
}
