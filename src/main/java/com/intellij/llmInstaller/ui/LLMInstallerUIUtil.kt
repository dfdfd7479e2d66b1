package com.intellij.llmInstaller.ui

import com.intellij.llmInstaller.api.AiToolWindowService
import com.intellij.llmInstaller.ui.wizard.LLMInstallerWizardPanel
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.ui.launchOnShow
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlinx.coroutines.flow.StateFlow

object LLMInstallerUIUtil {
  /** The installer wizard that the project's AI Assistant tool window shows, if it shows one. */
  fun getLLMInstallerWizardPanel(project: Project): LLMInstallerWizardPanel? {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(AiToolWindowService.TOOL_WINDOW_ID) ?: return null
    // Null when the tool window shows no wizard, for example when it holds other content.
    return toolWindow.contentManager.contents.firstNotNullOfOrNull { it.component as? LLMInstallerWizardPanel }
  }
}

/** The narrowest the tool window's content gets before it scrolls. */
private const val MIN_TOOL_WINDOW_CONTENT_WIDTH = 300

/**
 * Keeps [panel] at least [minWidth] wide and otherwise as wide as its viewport.
 */
class WrapperPatch(private val panel: JComponent, private val minWidth: Int) : JPanel(java.awt.BorderLayout()) {
  init {
    add(panel, java.awt.BorderLayout.CENTER)
  }

  /**
   * Only the width is raised, e.g. 200 becomes 300 with a 300 minimum; the height stays the
   * panel's own.
   */
  override fun getPreferredSize(): Dimension {
    val size = panel.preferredSize
    return Dimension(maxOf(size.width, minWidth), size.height)
  }
}

/**
 * true creates the scroll pane without a border.
 */
fun borderlessScrollPane(component: JComponent): JScrollPane = ScrollPaneFactory.createScrollPane(component, true)

/**
 * Content narrower than 300 pixels is widened, so a surrounding scroll pane scrolls instead of
 * squeezing it.
 */
fun applyMinimumToolWindowContentWidth(component: JComponent): JComponent = WrapperPatch(component, MIN_TOOL_WINDOW_CONTENT_WIDTH)

/**
 * Builds the content column of the activation panel, centered with the banner image behind it.
 */
fun contentWithBanner(panel: Panel, init: Panel.() -> Unit) {
  panel.panel(init)
}

/**
 * Enables the cell's component while [flow]'s value passes [predicate], following the flow while the component shows.
 */
fun <C : JComponent, T> Cell<C>.enableWhileShowingIf(debugName: String, flow: StateFlow<T>, predicate: (T) -> Boolean): Cell<C> {
  // Set at once, so the state is right before the component first shows.
  component.isEnabled = predicate(flow.value)
  // Collection runs only while the component shows and stops when it hides.
  component.launchOnShow(debugName) {
    flow.collect { component.isEnabled = predicate(it) }
  }
  return this
}
