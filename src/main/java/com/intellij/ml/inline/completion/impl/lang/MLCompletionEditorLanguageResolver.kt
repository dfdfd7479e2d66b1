package com.intellij.ml.inline.completion.impl.lang

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Gives the language of an editor whose file does not tell it, e.g. a commit message editor. Registered under the
 * extension point `editorLanguageResolver`.
 */
interface MLCompletionEditorLanguageResolver {
  /**
   * Null when this resolver does not know [editor]. The companion then asks the next resolver in
   * registration order.
   */
  fun resolveCustomLanguageOrNull(editor: Editor): Language?

  companion object {
    private val EP_NAME = ExtensionPointName<MLCompletionEditorLanguageResolver>("com.intellij.ml.inline.completion.editorLanguageResolver")

    /** The first language that a registered resolver gives for [editor], or null. */
    fun resolveCustomLanguageOrNull(editor: Editor): Language? = EP_NAME.extensionList.firstNotNullOfOrNull { it.resolveCustomLanguageOrNull(editor) }
  }
}
