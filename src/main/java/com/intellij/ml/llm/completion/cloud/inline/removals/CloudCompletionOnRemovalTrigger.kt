/*
 * Lets language extensions decide whether removed text should trigger cloud completion.
 */
package com.intellij.ml.llm.completion.cloud.inline.removals

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension

interface CloudCompletionOnRemovalTrigger {
  fun shouldTriggerOnRemoval(removedText: String): Boolean

  companion object {
    internal fun shouldTriggerOnRemoval(language: Language, removedText: String): Boolean {
      // True once any extension for this language, or registered for any language, accepts the
      // text; false when none is registered.
      return EP_NAME.allForLanguageOrAny(language).any { it.shouldTriggerOnRemoval(removedText) }
    }

    private val EP_NAME = LanguageExtension<CloudCompletionOnRemovalTrigger>("com.intellij.ml.llm.completion.onRemovalTrigger")
  }
}
