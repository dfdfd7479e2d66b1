// Stand-in for the IDE's own message bundle: the few texts the plug-in shows from it.
package com.intellij.ide

import java.text.MessageFormat

object IdeBundle {
  private val texts = mapOf(
    "button.do.not.send" to "Don't Send",
    "error.plugin.was.not.installed" to "Plugin {0} was not installed: {1}",
    "ide.restart.required.comment" to "IDE restart is required",
    "title.plugin.installation" to "Plugin Installation",
    "unknown.error" to "Unknown error",
  )

  @JvmStatic fun message(key: String, vararg params: Any?): String =
    texts[key]?.let { MessageFormat(it).format(params) } ?: "!$key!"
}

/** The user's region, as RegionSettings gives it. */
typealias Region = RegionSettings.Region
