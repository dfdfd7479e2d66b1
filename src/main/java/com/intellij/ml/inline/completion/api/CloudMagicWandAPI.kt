/*
 * Declares starting and stopping the magic wand on an editor; each call pairs the editor with a
 * token.
 */
package com.intellij.ml.inline.completion.api

import com.intellij.openapi.editor.Editor
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use CloudMagicWandImpl instead", ReplaceWith("CloudMagicWandImpl"))
@ApiStatus.Internal
interface CloudMagicWandAPI {
  fun start(editor: Editor, token: String)

  fun stop(editor: Editor, token: String)
}
