// Stand-in for the IDE's popups: an action group popup lists its actions; shown, it prints them (nothing to pick from here).
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Condition
import java.awt.Component

open class JBPopup(val title: String?, val items: List<AnAction>, val preselected: AnAction?) {
  /** The component a component popup shows. */
  var content: javax.swing.JComponent = javax.swing.JPanel()
  var size: java.awt.Dimension = java.awt.Dimension()
  var isDisposed: Boolean = false
    private set
  /**
   * True only for the popup shown last through showUnderneathOf or show. showInBestPositionFor
   * only prints, so after it this stays false, whereas in the IDE a shown popup is visible.
   */
  val isVisible: Boolean get() = lastShown === this && !isDisposed

  fun cancel() { isDisposed = true }
  fun closeOk(e: java.awt.event.InputEvent?) { isDisposed = true }
  fun canClose(): Boolean = true

  fun showInBestPositionFor(editor: com.intellij.openapi.editor.Editor) = println("[popup] ${title ?: ""}")

  fun show(point: com.intellij.ui.awt.RelativePoint) = showUnderneathOf(point.component ?: java.awt.Panel())

  fun showUnderneathOf(component: Component) {
    lastShown = this
    println("[popup] ${title ?: ""} ${items.joinToString(prefix = "[", postfix = "]") { (if (it === preselected) "*" else "") + (it.templatePresentation.text ?: "-") }}")
  }

  companion object {
    /** The popup shown last, for a caller that picks from it. */
    @JvmStatic var lastShown: JBPopup? = null
  }
}

class JBPopupFactory private constructor() {
  /** A popup with a message; shown, it prints the message. */
  fun createMessage(text: String): JBPopup = JBPopup(text, emptyList(), null)

  enum class ActionSelectionAid { NUMBERING, SPEEDSEARCH, MNEMONICS }

  fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext, aid: ActionSelectionAid?,
                             showDisabledActions: Boolean, disposeCallback: Runnable?, maxRowCount: Int,
                             preselectActionCondition: Condition<in AnAction>?, actionPlace: String?): JBPopup {
    // Disabled actions are listed whatever showDisabledActions says, and the selection aid,
    // callback, row limit and place are ignored, whereas the IDE's factory uses them.
    val items = actionGroup.getChildren(null).toList()
    return JBPopup(title, items, items.firstOrNull { preselectActionCondition?.value(it) == true })
  }

  fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext, aid: ActionSelectionAid?,
                             showDisabledActions: Boolean, disposeCallback: Runnable?): JBPopup =
    createActionGroupPopup(title, actionGroup, dataContext, aid, showDisabledActions, disposeCallback, -1, null, null)

  fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext, aid: ActionSelectionAid?,
                             showDisabledActions: Boolean): JBPopup =
    createActionGroupPopup(title, actionGroup, dataContext, aid, showDisabledActions, null)

  fun createComponentPopupBuilder(content: javax.swing.JComponent, preferableFocusComponent: javax.swing.JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content)

  companion object {
    private val instance = JBPopupFactory()
    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}

/** A step of a multi-level popup. */
interface PopupStep<T>

/** Where a popup shows: its anchor and the component point it attaches to. */
class PopupShowOptionsBuilder {
  var anchor: com.intellij.ui.awt.AnchoredPoint.Anchor? = null
    private set
  var point: com.intellij.ui.awt.AnchoredPoint? = null
    private set

  fun withDefaultPopupAnchor(anchor: com.intellij.ui.awt.AnchoredPoint.Anchor): PopupShowOptionsBuilder = apply { this.anchor = anchor }
  fun withComponentPoint(point: com.intellij.ui.awt.AnchoredPoint): PopupShowOptionsBuilder = apply { this.point = point }
}

/** Builds a popup that shows a component; a key handler gets the keys typed in it first. */
class ComponentPopupBuilder(private val content: javax.swing.JComponent) {
  private var title: String? = null
  private var keyEventHandler: ((java.awt.event.KeyEvent?) -> Boolean)? = null

  /**
   * All these options except the title are ignored here, whereas the IDE's builder applies each
   * one to the popup.
   */
  fun setProject(project: com.intellij.openapi.project.Project?): ComponentPopupBuilder = this
  fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder = this
  fun setResizable(resizable: Boolean): ComponentPopupBuilder = this
  fun setMovable(movable: Boolean): ComponentPopupBuilder = this
  fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder = this
  fun setTitle(title: String?): ComponentPopupBuilder = apply { this.title = title }
  fun setMinSize(size: java.awt.Dimension?): ComponentPopupBuilder = this
  fun setLocateWithinScreenBounds(within: Boolean): ComponentPopupBuilder = this
  fun setKeyEventHandler(handler: (java.awt.event.KeyEvent?) -> Boolean): ComponentPopupBuilder = apply { keyEventHandler = handler }

  fun createPopup(): JBPopup = JBPopup(title, emptyList(), null).also { popup ->
    popup.content = content
    val handler = keyEventHandler ?: return@also
    content.addKeyListener(object : java.awt.event.KeyAdapter() {
      override fun keyPressed(e: java.awt.event.KeyEvent) { if (handler(e)) e.consume() }
    })
  }
}
