/*
 * Triggers completion when the removed text, after leading whitespace, begins with the whole
 * keyword return.
 */
package com.intellij.ml.llm.completion.cloud.inline.removals

class CloudCompletionOnReturnRemovalTrigger : CloudCompletionOnRemovalTrigger {
  override fun shouldTriggerOnRemoval(removedText: String): Boolean {
    val removedTrimmed = removedText.trimStart()
    if (!removedTrimmed.startsWith(RETURN)) {
      return false
    }

    // Keyword boundary check: "return x" or a bare "return" passes, while "returned" fails because
    // 'e' follows.
    return removedTrimmed.length <= RETURN.length || !removedTrimmed[RETURN.length].isLetterOrDigit()
  }

  companion object {
    private const val RETURN = "return"
  }
}
