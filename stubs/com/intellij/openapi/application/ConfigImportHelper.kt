// Stand-in for the IDE's settings import at first start: the host starts with settings of its own, never imported.
package com.intellij.openapi.application

object ConfigImportHelper {
  @JvmStatic fun isFirstSession(): Boolean = false
  @JvmStatic fun isConfigImported(): Boolean = false
}
