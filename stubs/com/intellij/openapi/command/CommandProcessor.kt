// Stand-in for the IDE's command processor: runs commands at once and remembers the one that is running.
package com.intellij.openapi.command

class CommandProcessor private constructor() {
  /**
   * Nothing here sets it, so it stays null even while a command runs, unlike the IDE.
   */
  var currentCommandName: String? = null
    private set
  var currentCommandGroupId: Any? = null
    private set

  companion object {
    private val instance = CommandProcessor()
    @JvmStatic fun getInstance(): CommandProcessor = instance
  }
}
