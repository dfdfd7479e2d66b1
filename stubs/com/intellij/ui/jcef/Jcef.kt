// Stand-in for the IDE's embedded browser (JCEF): supported only when a property says so; a browser is an empty panel
// that loads nothing.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import javax.swing.JComponent
import javax.swing.JPanel

object JBCefApp {
  /** Off unless `-Dide.browser.jcef.enabled=true`. */
  @JvmStatic fun isSupported(): Boolean = System.getProperty("ide.browser.jcef.enabled").toBoolean()
}

/** The browser engine's handle: scripts run on nothing. */
class CefBrowser {
  val url: String = "about:blank"
  fun executeJavaScript(code: String, url: String, line: Int) {}
}

class JBCefBrowser private constructor() : Disposable {
  val component: JComponent = JPanel()
  val browserComponent: JComponent? = component
  val cefBrowser: CefBrowser = CefBrowser()

  fun loadHTML(html: String) {}

  override fun dispose() {}

  class Builder {
    fun setMouseWheelEventEnable(enable: Boolean): Builder = this
    fun build(): JBCefBrowser = JBCefBrowser()
  }

  companion object {
    @JvmStatic fun createBuilder(): Builder = Builder()
  }
}

/** A query from the page's scripts to the IDE. */
class JBCefJSQuery private constructor() {
  class Response

  fun addHandler(handler: (String) -> Response?) {}
  /**
   * No script is injected here, and the handlers are never called.
   */
  fun inject(queryResult: String?): String = ""

  companion object {
    @JvmStatic fun create(browser: JBCefBrowser): JBCefJSQuery = JBCefJSQuery()
  }
}
