/*
 * Tells whether a feature was chosen directly or reached by previous/next stepping.
 */
package com.intellij.llmInstaller.ui.welcome

enum class NavigationType {
  DIRECT, PREVIOUS, NEXT,
}
