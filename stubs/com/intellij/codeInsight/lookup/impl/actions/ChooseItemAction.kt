// Stand-in for the IDE's lookup action that inserts the selected item.
package com.intellij.codeInsight.lookup.impl.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

open class ChooseItemAction : AnAction("Choose Lookup Item") {
  /**
   * Does nothing here; the IDE's action inserts the selected item.
   */
  override fun actionPerformed(e: AnActionEvent) {}
}
