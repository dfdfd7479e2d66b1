// Stand-in for the IDE's common button texts.
package com.intellij

object CommonBundle {
  @JvmStatic fun getOkButtonText(): String = "OK"
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
  @JvmStatic fun getApplyButtonText(): String = "Apply"
  @JvmStatic fun getLoadingTreeNodeText(): String = "Loading..."
  /**
   * Only one key resolves in this stub; the IDE's common bundle holds many.
   */
  @JvmStatic fun message(key: String): String = mapOf("button.delete" to "Delete")[key] ?: "!$key!"
}
