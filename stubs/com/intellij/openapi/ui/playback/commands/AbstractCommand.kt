// Stand-in for the host's script command base: one line of a script, run against a playback context.
package com.intellij.openapi.ui.playback.commands

import com.intellij.openapi.ui.playback.PlaybackContext

abstract class AbstractCommand(val text: String, val line: Int) {
  /** The line's text after the command's prefix, trimmed. */
  fun extractCommandArgument(prefix: String): String = text.removePrefix(prefix).trim()

  abstract suspend fun execute(context: PlaybackContext)
}
