// Stand-in for the IDE's action manager: the actions and groups that plugin.xml registers, by id.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import host.Host
import host.childElements
import java.util.concurrent.ConcurrentHashMap

class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  /**
   * The registered action or group with [id]; an action whose constructor takes a project gets [project], a group
   * without a class of its own holds the actions and references that its tag lists.
   */
  fun getAction(id: String, project: Project? = null): AnAction? = actions[id] ?: run {
    Host.load()
    val element = Host.actions.firstOrNull { it.getAttribute("id") == id } ?: return null
    val className = element.getAttribute("class").ifEmpty { null }
    val action = when {
      className != null -> Host.instantiate(Host.loadClass(className), project) as AnAction
      element.tagName == "group" -> DefaultActionGroup().also { group ->
        element.childElements().filter { it.tagName == "action" || it.tagName == "reference" }.forEach { child ->
          getAction(child.getAttribute("id").ifEmpty { child.getAttribute("ref") }, project)?.let { group.add(it) }
        }
      }
      else -> return null
    }
    element.getAttribute("text").takeIf { it.isNotEmpty() }?.let { action.templatePresentation.text = it }
    actions.putIfAbsent(id, action) ?: action
  }

  /**
   * Place and orientation are ignored in this stub; the IDE's toolbar lays its buttons out
   * vertically when horizontal is false.
   */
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
