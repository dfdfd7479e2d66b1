// Stand-in for the IDE's refactoring message bundle: the messages its callers use.
package com.intellij.refactoring

object RefactoringBundle {
  private val messages = mapOf("copy.handler.copy.files.directories" to "Copy Files or Directories")

  /**
   * Ignores params, which the IDE's bundle fills into the message.
   */
  @JvmStatic fun message(key: String, vararg params: Any): String = messages[key] ?: key
}
