// Stand-in for the IDE's actions: AnAction, its event and data context.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon

enum class KeepPopupOnPerform { Never, IfRequested, IfPreferred, Always }

class Presentation {
  private var keepPopup: KeepPopupOnPerform = KeepPopupOnPerform.Never
  fun getKeepPopupOnPerform(): KeepPopupOnPerform = keepPopup
  fun setKeepPopupOnPerform(value: KeepPopupOnPerform) { keepPopup = value }
  private val clientProperties = java.util.concurrent.ConcurrentHashMap<Any, Any>()
  private val changes = java.beans.PropertyChangeSupport(this)
  fun putClientProperty(key: Any, value: Any?) {
    val old = if (value == null) clientProperties.remove(key) else clientProperties.put(key, value)
    changes.firePropertyChange(key.toString(), old, value)
  }
  fun addPropertyChangeListener(listener: java.beans.PropertyChangeListener) = changes.addPropertyChangeListener(listener)
  fun getClientProperty(key: Any): Any? = clientProperties[key]
  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: com.intellij.openapi.util.Key<T>): T? = clientProperties[key] as T?
  var text: String? = null
  var description: String? = null
  var icon: Icon? = null
  /**
   * The supplier is called at once and its icon stored, whereas the platform's presentation keeps
   * the supplier and asks it for the icon later.
   */
  fun setIconSupplier(supplier: () -> Icon?) { icon = supplier() }
  var selectedIcon: Icon? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  fun setEnabledAndVisible(value: Boolean) { isEnabled = value; isVisible = value }
  /**
   * The mnemonic flag is ignored, so the text is stored as is; the platform's presentation parses
   * and strips a mnemonic marker when the flag is true.
   */
  fun setText(text: String?, mayContainMnemonic: Boolean) { this.text = text }
  @JvmName("setTextValue") fun setText(text: String?) { this.text = text }
  @JvmName("setIconValue") fun setIcon(icon: Icon?) { this.icon = icon }
  @JvmName("setEnabledValue") fun setEnabled(enabled: Boolean) { isEnabled = enabled }
  var isDisableGroupIfEmpty: Boolean = true
  var isPerformGroup: Boolean = false
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    @JvmName("setEnabledAndVisibleProperty") set(value) { isEnabled = value; isVisible = value }
}

enum class ActionUpdateThread { EDT, BGT }

fun interface DataContext {
  fun getData(dataId: String): Any?
  fun <T> getData(key: DataKey<T>): T? = key.getData(this)

  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(context: DataContext): T? = context.getData(name) as T?

  companion object {
    // Each call makes a new key, unlike the platform, which keeps one key per name and returns it
    // again.
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey("project")
  @JvmField val EDITOR: DataKey<com.intellij.openapi.editor.Editor> = DataKey("editor")
  @JvmField val PSI_FILE: DataKey<com.intellij.psi.PsiFile> = DataKey("psi.File")
  @JvmField val VIRTUAL_FILE: DataKey<com.intellij.openapi.vfs.VirtualFile> = DataKey("virtualFile")
}

object PlatformDataKeys {
  @JvmField val PROJECT: DataKey<Project> = CommonDataKeys.PROJECT
}

class AnActionEvent(val dataContext: DataContext, val place: String = "", val presentation: Presentation = Presentation(),
                    val inputEvent: java.awt.event.InputEvent? = null) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)
  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation: Presentation = Presentation().also { it.text = text; it.description = description; it.icon = icon }

  constructor(text: () -> String) : this(text())

  val templateText: String? @JvmName("templateTextOf") get() = templatePresentation.text
  fun getTemplateText(): String? = templatePresentation.text

  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  companion object {
    @JvmStatic fun getEventProject(e: AnActionEvent?): Project? = e?.project
  }
}

/** An action with an on/off state. */
abstract class ToggleAction(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

/** Reorders the actions that share a shortcut; [suppress] names those that must not run. */
interface ActionPromoter {
  fun promote(actions: List<AnAction>, context: DataContext): List<AnAction> = emptyList()
  fun suppress(actions: List<AnAction>, context: DataContext): List<AnAction> = emptyList()
}
