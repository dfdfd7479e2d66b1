// Stand-in for the IDE's dialogs and message boxes: nothing is shown; what the user would read is printed.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Container
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent

open class DialogWrapper() {
  enum class IdeModalityType { IDE, PROJECT, MODELESS }

  /**
   * The project, parent, modality and south-panel flag are ignored here, whereas the IDE's dialog
   * uses them to set up its window.
   */
  constructor(project: Project?, parentComponent: Component?, canBeParent: Boolean, ideModalityType: IdeModalityType, createSouth: Boolean) : this()
  constructor(project: Project?, canBeParent: Boolean) : this()

  var title: String = ""
  val okAction: Action = object : DialogWrapperAction("OK") {
    override fun doAction(e: java.awt.event.ActionEvent) = close(OK_EXIT_CODE)
  }

  var exitCode: Int = CANCEL_EXIT_CODE
    private set
  var isShowing: Boolean = false
    private set
  protected val myDisposable: com.intellij.openapi.Disposable = com.intellij.openapi.util.Disposer.newDisposable("dialog")
  val rootPane: javax.swing.JRootPane = javax.swing.JRootPane()
  /** The dialog's window, made when first asked for (it needs a display). */
  val window: java.awt.Window by lazy { java.awt.Window(null as java.awt.Window?) }

  /** Shows the dialog: its center panel's texts are printed. */
  open fun show() {
    isShowing = true
    // The IDE blocks until the user closes the dialog, but this returns at once, so exitCode keeps
    // its cancel default unless close was called.
    createCenterPanel()?.let { println("[dialog]"); print(host.describeComponent(it, "  ")) }
  }
  fun close(exitCode: Int) { this.exitCode = exitCode; isShowing = false }
  fun pack() {}
  /**
   * Empty here, whereas the IDE's init builds the window from the panels the subclass creates.
   */
  protected open fun init() {}
  protected open fun createCenterPanel(): JComponent? = null
  protected open fun createNorthPanel(): JComponent? = null
  protected open fun createDefaultActions() {}
  protected open fun createActions(): Array<Action> = arrayOf(okAction)
  protected fun setOKButtonText(text: String) { okAction.putValue(Action.NAME, text) }
  protected open fun createContentPaneBorder(): javax.swing.border.Border? = null
  open fun getPreferredFocusedComponent(): JComponent? = null
  open fun doCancelAction(source: java.awt.AWTEvent?) { close(CANCEL_EXIT_CODE) }
  fun setSize(width: Int, height: Int) {}
  fun setResizable(resizable: Boolean) {}

  companion object {
    const val OK_EXIT_CODE: Int = 0
    const val CANCEL_EXIT_CODE: Int = 1
    const val CLOSE_EXIT_CODE: Int = CANCEL_EXIT_CODE
  }

  /** A button of the dialog. */
  abstract inner class DialogWrapperAction(name: String) : javax.swing.AbstractAction(name) {
    protected abstract fun doAction(e: java.awt.event.ActionEvent)
    override fun actionPerformed(e: java.awt.event.ActionEvent) = doAction(e)
  }
}

/** A dialog built from parts: [show] prints its title and the visible texts of its panel. */
class DialogBuilder(@Suppress("unused") private val project: Project? = null) {
  val dialogWrapper: DialogWrapper = DialogWrapper()
  private var title: String = ""
  private var center: JComponent? = null
  private val actions = mutableListOf<String>()
  private var okOperation: Runnable? = null
  private var cancelOperation: Runnable? = null

  fun centerPanel(panel: JComponent): DialogBuilder = apply { center = panel }
  fun setCenterPanel(panel: JComponent) { center = panel }
  fun title(title: String): DialogBuilder = apply { this.title = title }
  fun setTitle(title: String) { this.title = title }
  fun dimensionKey(@Suppress("UNUSED_PARAMETER") key: String): DialogBuilder = this
  fun addOkAction() { actions += "OK" }
  fun addAction(action: Action) { actions += (action.getValue(Action.NAME) as? String).orEmpty() }
  fun setOkOperation(runnable: Runnable) { okOperation = runnable }
  fun setCancelOperation(runnable: Runnable) { cancelOperation = runnable }
  fun removeAllActions() { actions.clear() }
  fun addCloseButton() { actions += "Close" }

  fun show(): Int {
    println("[dialog] $title")
    shown += title
    center?.let { printTexts(it) }
    if (actions.isNotEmpty()) println("  [${actions.joinToString("] [")}]")
    // The OK and cancel operations are never run here, and the returned code stays the wrapper's
    // cancel default, whereas the IDE runs the operation of the button the user presses.
    dialogWrapper.show()
    return dialogWrapper.exitCode
  }

  fun showModal(@Suppress("UNUSED_PARAMETER") modal: Boolean) { show() }

  companion object {
    /** Titles and texts of every dialog shown, oldest first. */
    val shown: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
  }

  private fun printTexts(component: Component) {
    if (!component.isVisible) return
    val text = when (component) {
      is JLabel -> component.text?.replace(Regex("<[^>]+>"), "")
      is JTextComponent -> component.text
      else -> null
    }
    text?.takeIf { it.isNotBlank() }?.let { println("  $it"); shown += it }
    if (component is Container) component.components.forEach { printTexts(it) }
  }
}

object Messages {
  @JvmStatic fun showInfoMessage(@Suppress("UNUSED_PARAMETER") project: Project?, message: String, title: String) = println("[message] $title: $message")
  @JvmStatic fun showErrorDialog(@Suppress("UNUSED_PARAMETER") project: Project?, message: String, title: String) = println("[error] $title: $message")
  @JvmStatic fun showWarningDialog(@Suppress("UNUSED_PARAMETER") project: Project?, message: String, title: String) = println("[warning] $title: $message")
  /** Prints the question and answers with the initial value, as no one types here. */
  @JvmStatic fun showInputDialog(project: Project?, message: String, title: String, icon: javax.swing.Icon?, initialValue: String?,
                                 validator: Any?): String? = initialValue.also { println("[input] $title: $message [$initialValue]") }
  @JvmStatic fun getCancelButton(): String = "Cancel"
  @JvmStatic fun getOkButton(): String = "OK"
  const val OK: Int = 0
  const val CANCEL: Int = 2
  @JvmStatic fun getQuestionIcon(): javax.swing.Icon? = javax.swing.UIManager.getIcon("OptionPane.questionIcon")
  @JvmStatic fun getWarningIcon(): javax.swing.Icon? = javax.swing.UIManager.getIcon("OptionPane.warningIcon")
  /** Prints the question and answers OK, or Cancel as the system property `idea.dialog.answer` (yes/no) says. */
  @JvmStatic fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: javax.swing.Icon?): Int =
    (if (MessageDialogBuilder.okCancel(title, message).yesText(okText).noText(cancelText).ask(project)) OK else CANCEL)
  /** Prints the question and answers OK, or Cancel as the system property `idea.dialog.answer` (yes/no) says. */
  @JvmStatic fun showYesNoDialog(project: Project?, message: String, title: String, icon: javax.swing.Icon?): Int =
    showOkCancelDialog(project, message, title, "Yes", "No", icon)
  @JvmStatic fun getInformationIcon(): javax.swing.Icon? = javax.swing.UIManager.getIcon("OptionPane.informationIcon")

  /** Prints the dialog and answers with its default option. */
  @JvmStatic
  fun showDialog(message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: javax.swing.Icon?): Int {
    println("[dialog] $title: $message ${options.joinToString(prefix = "[", postfix = "]")}")
    return defaultOptionIndex
  }
}
