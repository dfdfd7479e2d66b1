package com.intellij.fullLine.core.icons

import com.intellij.ml.inline.completion.MLInlineCompletionIcons
import javax.swing.Icon

/**
 * The icons of full line completion.
 */
object FullLineIcons {
  object StatusBar {
    @JvmField
    val FullLine: Icon = MLInlineCompletionIcons.FullLine
  }
}
