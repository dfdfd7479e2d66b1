package com.intellij.ml.llm.completion.cloud.inline.removals

class CloudCompletionOnTodoRemovalTrigger : CloudCompletionOnRemovalTrigger {
  override fun shouldTriggerOnRemoval(removedText: String): Boolean {
    return removedText.contains("todo", true)
  }
}
