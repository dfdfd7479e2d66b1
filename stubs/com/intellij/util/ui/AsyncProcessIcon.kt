// Stand-in for the IDE's busy indicator: a label with a spinning sign.
package com.intellij.util.ui

import javax.swing.JLabel

class AsyncProcessIcon(name: String) : JLabel("…") {
  init { this.name = name }
}
