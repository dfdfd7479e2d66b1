/*
 * Builds and shows a fixed 640x480 promo dialog with a title, subtitle, a list of reasons with
 * optional "new" badges, footnotes, and a bottom row holding an optional comment, a browser link
 * and a submit button. On macOS, when JBR window decorations exist, it installs a custom title bar
 * of toolbarHeight and pushes the content down by the same amount. A drag helper lets the window
 * be moved by its content. closeSource records how the dialog was dismissed: Unknown at first,
 * LetsGo from the button, and Close or Esc from cancellation.
 */
package com.intellij.llmInstaller.ui.promo2

import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.ui.promo2.AIPromoWindowStatistics.CloseButton
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.ui.ClientProperty
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.UnscaledGapsY
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.JBR

import java.awt.AWTEvent
import java.awt.Graphics
import java.awt.event.ActionEvent
import java.awt.event.WindowEvent

import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.border.Border

internal class AIPromoWindow(
  private val project: Project,
  private val descriptor: AIPromoWindowDescriptor
) : DialogWrapper(project, null, false, IdeModalityType.IDE, false) {

  /**
   * Evaluates to 33 only on macOS with JBR window decorations available, otherwise 0. The same
   * value sets the custom title bar height, the extra top padding of the center panel and the drag
   * helper's offset, so these always agree.
   */
  private val toolbarHeight: Int by lazy {
    if (JBR.getWindowDecorations() != null && SystemInfoRt.isMac) {
      33
    }
    else {
      0
    }
  }

  /**
   * Assigned in the init block after init() and later overwritten by the submit button or
   * doCancelAction. Callers read it once the dialog has closed.
   */
  var closeSource: CloseButton
    private set

  /**
   * The label depends on descriptor.activation. On click, closeSource is set before close(0), so
   * it is already LetsGo when closing finishes. The service is notified only for activation
   * promos.
   */
  private val submitButton = JButton(if (descriptor.activation) LLMInstallerBundle.message("promo2.action.button")
                                     else LLMInstallerBundle.message("promo2.action2.button")).apply {
    isOpaque = false
    ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    addActionListener {
      closeSource = CloseButton.LetsGo
      close(0)
      if (descriptor.activation) {
        AIPromoWindowService.getInstance(project).onLetsGoButtonClicked()
      }
    }
  }

  /**
   * Light and dark colors painted behind the whole center panel.
   */
  internal val backgroundColor = JBColor(0xfaf5ff, 0x191221)

  private val windowDecorationsAvailable: Boolean

  init {
    // init() calls createCenterPanel, so submitButton, backgroundColor and toolbarHeight must
    // already be initialized. As property initializers declared above this block, they run before
    // it.
    init()
    setSize(640, 480)
    setResizable(false)

    val decorations = JBR.getWindowDecorations()
    (rootPane.contentPane as? JPanel)?.let {
      it.border = JBUI.Borders.empty()
    }

    // Uses the same condition as toolbarHeight, so the 33-pixel offset is only ever applied
    // together with the custom title bar.
    if (decorations == null || !SystemInfoRt.isMac) {
      windowDecorationsAvailable = false
    }
    else {
      windowDecorationsAvailable = true
      val titleBar = decorations.createCustomTitleBar()
      titleBar.height = toolbarHeight
      decorations.setCustomTitleBar(window as JDialog, titleBar)
      rootPane.windowDecorationStyle = JRootPane.NONE
      rootPane.border = JBUI.Borders.empty()
      rootPane.putClientProperty("Window.transparentTitleBarHeight", 0)
    }
    closeSource = CloseButton.Unknown
  }

  override fun createCenterPanel(): JComponent {
    return object : BorderLayoutPanel() {
      init {
        isOpaque = false

        putClientProperty("isVisualPaddingCompensatedOnComponentLevel", true)
        // The top inset grows by the title bar height: 18 + 33 = 51 on macOS with decorations,
        // otherwise 18.
        border = JBUI.Borders.empty(18 + toolbarHeight, 36, 24, 24)

        AIOnboardingPromoWindowMouseDragHelper(myDisposable, window, this, toolbarHeight).start()

        val mainContent = createMainContent()
        mainContent.isOpaque = false
        addToCenter(mainContent)

        val bottomContent = createBottomContent()
        bottomContent.isOpaque = false
        addToBottom(bottomContent)
      }

      /**
       * Fills the background and draws the branding image flush with the top-right corner (x =
       * width - iconWidth) before the children are painted over it.
       */
      override fun paint(g: Graphics) {
        g.color = backgroundColor
        g.fillRect(0, 0, width, height)
        val image = LLMInstallerAIAssistantBranding.PromoBackground
        image.paintIcon(this, g, width - image.iconWidth, 0)

        super.paint(g)
      }
    }
  }

  override fun createContentPaneBorder(): Border? {
    return JBUI.Borders.empty()
  }

  private fun createBottomContent(): JComponent {
    val bottomPanel = BorderLayoutPanel()

    bottomPanel.addToLeft(Box.createHorizontalGlue())
    val panel = panel {
      // The comment row is added only when its text is non-empty. The link row is always added.
      if (descriptor.actionComment.text.isNotEmpty()) {
        row {
          label(descriptor.actionComment.text).align(AlignX.RIGHT).customize(UnscaledGaps(right = 24))
        }.customize(UnscaledGapsY.EMPTY)
      }
      row {
        link(descriptor.actionComment.linkText) {
          BrowserUtil.browse(descriptor.actionComment.link)
        }
          .align(AlignX.RIGHT)
          .customize(UnscaledGaps(right = 24))
      }.customize(UnscaledGapsY.EMPTY)
    }

    panel.isOpaque = false
    bottomPanel.addToCenter(panel)

    bottomPanel.addToRight(submitButton)
    return bottomPanel
  }

  override fun getPreferredFocusedComponent(): JComponent = submitButton

  override fun doCancelAction(source: AWTEvent?) {
    // A WINDOW_CLOSING event maps to Close and any ActionEvent maps to Esc. Any other source keeps
    // the previous value. closeSource is set before super closes the dialog.
    val isSystemButton = source is WindowEvent && source.id == WindowEvent.WINDOW_CLOSING
    val isEsc = source is ActionEvent
    closeSource = when {
      isSystemButton -> CloseButton.Close
      isEsc -> CloseButton.Esc
      else -> closeSource
    }
    super.doCancelAction(source)
  }

  private fun createMainContent(): JComponent = panel {
    row {
      if (descriptor.titleIcon != null) {
        icon(descriptor.titleIcon).customize(UnscaledGaps(right = 12))
      }
      // Wrapping the text in html lets the label wrap long text and render markup. The reason and
      // footnote labels below do the same.
      label("<html>${descriptor.title}</html>").applyToComponent {
        font = JBFont.h2().asBold()
      }.customize(UnscaledGaps.EMPTY)
    }.customize(UnscaledGapsY(bottom = 34))
    row {
      label(descriptor.subTitle).applyToComponent {
        font = JBFont.h0().asBold()
      }.customize(UnscaledGaps.EMPTY)
    }.customize(UnscaledGapsY(bottom = 14))
    for (reason in descriptor.reasons) {
      row {
        label("<html>${reason.name}</html>").applyToComponent { withBodyFont() }
        if (reason.isNew) {
          icon(LLMIcons.NewBadge)
        }
      }
    }
    for (footnote in descriptor.footnotes) {
      row {
        label("<html>$footnote</html>").applyToComponent {
          foreground = JBUI.CurrentTheme.ContextHelp.FOREGROUND
          withBodyFont()
        }
      }
    }
  }

  /**
   * Plain h4 font shared by the reason and footnote labels.
   */
  private fun JComponent.withBodyFont() {
    font = JBFont.h4().asPlain()
  }
}
