// Stand-in for the IDE's popup helpers: the action stays toggled while its popup shows (the popup closes at once here).
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.ui.popup.JBPopup

object PopupUtil {
  @JvmStatic fun addToggledStateListener(popup: JBPopup, presentation: Presentation) {}
}
