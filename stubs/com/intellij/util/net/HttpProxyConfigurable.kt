// Stand-in for the IDE's HTTP proxy settings page; its fields are not here.
package com.intellij.util.net

import com.intellij.openapi.options.Configurable
import javax.swing.JComponent

class HttpProxyConfigurable : Configurable {
  override fun getDisplayName(): String = "HTTP Proxy"
  override fun createComponent(): JComponent? = null
  override fun isModified(): Boolean = false
  override fun apply() {}
}
