// Stand-in for the IDE's common button texts.
package com.intellij

object CommonBundle {
  @JvmStatic fun getOkButtonText(): String = "OK"
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
}
