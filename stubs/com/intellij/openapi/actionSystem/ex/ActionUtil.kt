// Stand-in for the IDE's action helpers.
package com.intellij.openapi.actionSystem.ex

object ActionUtil {
  @JvmField val HIDE_DROPDOWN_ICON: String = "hideDropdownIcon"
  @JvmField val SHOW_TEXT_IN_TOOLBAR: String = "showTextInToolbar"
  @JvmField val USE_SMALL_FONT_IN_TOOLBAR: String = "useSmallFontInToolbar"
  @JvmField val SECONDARY_TEXT: String = "secondaryText"
}
