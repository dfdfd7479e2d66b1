// Stand-in for the IDE's extended application manager: the host never runs as an integration test.
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  @JvmStatic fun isInIntegrationTest(): Boolean = false
  private val application = ApplicationEx()
  @JvmStatic fun getApplicationEx(): ApplicationEx = application
}
