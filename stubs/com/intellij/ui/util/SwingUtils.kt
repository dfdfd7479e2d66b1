// Stand-in for the IDE's Swing extension helpers.
package com.intellij.ui.util

import java.awt.Insets

val Insets.width: Int get() = left + right
