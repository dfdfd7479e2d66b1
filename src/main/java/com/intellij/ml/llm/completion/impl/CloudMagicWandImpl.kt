/*
 * Implements the cloud magic-wand API by building a new MagicWand for the given editor and token
 * on every start and stop call.
 */
package com.intellij.ml.llm.completion.impl

import com.intellij.ml.inline.completion.api.CloudMagicWandAPI
import com.intellij.ml.llm.editor.MagicWand
import com.intellij.openapi.editor.Editor
import org.jetbrains.annotations.ApiStatus

@Deprecated(message = "Use API from AIA directly")
@ApiStatus.ScheduledForRemoval
object CloudMagicWandImpl : CloudMagicWandAPI {
  override fun start(editor: Editor, token: String) {
    MagicWand(editor, token).start()
  }

  override fun stop(editor: Editor, token: String) {
    MagicWand(editor, token).stop()
  }
}
