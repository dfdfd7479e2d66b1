// Stand-in for the IDE's action manager: the actions and groups that plugin.xml registers, by id.
package com.intellij.openapi.actionSystem

import host.Host
import java.util.concurrent.ConcurrentHashMap

class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? = actions[id] ?: run {
    Host.load()
    val element = Host.actions.firstOrNull { it.getAttribute("id") == id } ?: return null
    val className = element.getAttribute("class").ifEmpty { return null }
    val action = Host.instantiate(Host.loadClass(className), null) as AnAction
    element.getAttribute("text").takeIf { it.isNotEmpty() }?.let { action.templatePresentation.text = it }
    actions.putIfAbsent(id, action) ?: action
  }

  fun createActionToolbar(@Suppress("UNUSED_PARAMETER") place: String, group: ActionGroup, @Suppress("UNUSED_PARAMETER") horizontal: Boolean): ActionToolbar =
    ActionToolbarImpl(group)

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance(): ActionManager = instance
  }
}

object ActionPlaces {
  const val UNKNOWN: String = "unknown"
  const val MAIN_MENU: String = "MainMenu"
  const val EDITOR_POPUP: String = "EditorPopup"
  const val NOTIFICATION: String = "Notification"
}
