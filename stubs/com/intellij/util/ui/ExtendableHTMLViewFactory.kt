// Stand-in for the IDE's HTML view factory extensions (icons in HTML by key): the plain pane here shows no icons.
package com.intellij.util.ui

import javax.swing.Icon

object ExtendableHTMLViewFactory {
  interface Extension

  object Extensions {
    @JvmStatic fun icons(provider: (String) -> Icon?): Extension = object : Extension {}
  }
}
