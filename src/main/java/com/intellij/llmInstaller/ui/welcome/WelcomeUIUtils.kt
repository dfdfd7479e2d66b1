package com.intellij.llmInstaller.ui.welcome

/**
 * Layout spacing values, presumably in pixels.
 */
object WelcomeUIUtils {

  const val LEFT_RIGHT_GAP: Int = 20

  const val HEADER_TOP = 22
  const val HEADER_BOTTOM = 14

  const val TITLE_TOP = 24
  const val TITLE_BOTTOM = 12

  const val FEATURE_BLOCK_GAP = 12

  const val BUTTONS_GAP = 6

  const val PREVIOUS_NEXT_BUTTONS_INNER_GAP = 6

  const val PREVIOUS_NEXT_BUTTONS_TOP = 24

}
