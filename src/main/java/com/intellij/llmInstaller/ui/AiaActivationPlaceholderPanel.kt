/*
 * Shows an AI assistant activation screen inside a transparent panel that can swap its content for
 * welcome or feature panels. The Kotlin UI DSL panel is built once, holding a logo, three
 * placeholders that callers fill through the exposed properties, and feature rows. It is then
 * wrapped in a transparent scroll pane. showWelcomeFeatureDescriptor replaces every child with a
 * new welcome panel and wires its callbacks. Its back action restores the scroll-pane view, and
 * its feature-selection action calls showWelcomeFeatureDescriptor again, so navigation can chain
 * indefinitely.
 */
package com.intellij.llmInstaller.ui

import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.llmInstaller.ui.welcome.AIAssistantWelcomeExtension
import com.intellij.llmInstaller.ui.welcome.AIAssistantWelcomeLogger
import com.intellij.llmInstaller.ui.welcome.BaseWelcomePanel
import com.intellij.llmInstaller.ui.welcome.FeatureWelcomePanel
import com.intellij.llmInstaller.ui.welcome.NavigationType
import com.intellij.llmInstaller.ui.welcome.WelcomeFeatureSelectedAction
import com.intellij.llmInstaller.ui.welcome.createShortDiscoverAI
import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.VerticalComponentGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.UnscaledGapsY

import java.awt.BorderLayout
import java.awt.Graphics

import javax.swing.Icon
import javax.swing.JEditorPane
import javax.swing.JPanel

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

@ApiStatus.Internal
class AiaActivationPlaceholderPanel(
  private val project: Project,
  private val configureFeatureWelcomePanel: (BaseWelcomePanel) -> Unit = {}
) : JPanel(BorderLayout()) {
  data class ActivateSuggestion(val icon: Icon, val text: @Nls(capitalization = Nls.Capitalization.Sentence) String)

  // Assigned inside createPanel while the panel field initializes, so they are set before the init
  // block runs and before any caller can read them.
  lateinit var topPlaceholder: Placeholder
    private set
  lateinit var buttonsPlaceholder: Placeholder
    private set
  lateinit var bottomPlaceholder: Placeholder
    private set

  var title: JEditorPane? = null
    private set
  // Created once; going back re-wraps this same instance, so whatever callers placed into the
  // placeholders is still there afterwards.
  private val panel: DialogPanel = createPanel()

  init {
    isOpaque = false
    resetContent()
  }

  // Paints the branding image with its bottom-right corner on the panel's bottom-right corner. For
  // example, a 400x600 panel and a 200x150 image give an origin of (200, 450). The image is drawn
  // before super.paint so that children render over it.
  override fun paint(g: Graphics?) {
    // Background image anchored to the bottom-right corner
    LLMInstallerAIAssistantBranding.ToolwindowBackground.let { icon ->
      val imageWidth = icon.iconWidth
      val imageHeight = icon.iconHeight
      icon.paintIcon(this, g, -imageWidth + width, (height - imageHeight))
    }
    super.paint(g)
  }

  // Opens the general welcome guide with no feature selected, using -1 as the index and logging
  // this class as the location.
  fun showWelcomeFeatureDescriptor() {
    showWelcomeFeatureDescriptor(null, -1, javaClass, NavigationType.DIRECT)
  }

  private fun resetContent() {
    panel.isOpaque = false
    val wrapperPatch = WrapperPatch(panel, 300).apply { isOpaque = false }
    val panelScrollPane = ScrollPaneFactory.createScrollPane(wrapperPatch, true) as JBScrollPane
    panelScrollPane.setOverlappingScrollBar(true)
    panelScrollPane.isOpaque = false

    // The viewport must be transparent too; otherwise it would fill over the background image
    // drawn in paint.
    panelScrollPane.viewport.isOpaque = false
    add(panelScrollPane, BorderLayout.CENTER)
  }

  private fun createFeatureDescriptionsPanel(featureDescriptionsPanel: Panel) {
    // With the welcome extension available, a compact discover-AI component is embedded. Its
    // feature callback and its discover-all callback both route back into
    // showWelcomeFeatureDescriptor.
    if (AIAssistantWelcomeExtension.extension.isAvailable()) {
      featureDescriptionsPanel.row {
        cell(createShortDiscoverAI(this@AiaActivationPlaceholderPanel, project, { featureDescriptor, index, location, navigationType ->
          showWelcomeFeatureDescriptor(featureDescriptor, index, location, navigationType)
        }, {
          showWelcomeFeatureDescriptor(null, -1, this@AiaActivationPlaceholderPanel.javaClass, NavigationType.DIRECT)
        }, false, 12)).align(AlignX.FILL)
      }.customize(UnscaledGapsY(bottom = 18))
    }
    else {
      // Fallback rows pair an icon with text. Int.MAX_VALUE as the line length imposes no fixed
      // wrap width, and the icon gets no extra vertical gap.
      activateSuggestions.forEach { activateSuggestion ->
        featureDescriptionsPanel.row {
          icon(activateSuggestion.icon).gap(RightGap.SMALL)
            .applyToComponent {
              putClientProperty(DslComponentProperty.VERTICAL_COMPONENT_GAP, VerticalComponentGap.NONE)
            }
          text(activateSuggestion.text, Int.MAX_VALUE)
        }
      }
      featureDescriptionsPanel.row {
        text(LLMInstallerBundle.message("panel.activate.all.features", AiPluginCoreConstants.landingPlansAugmented))
      }.customize(UnscaledGapsY(bottom = 18))
    }
  }

  private fun createPanel(): DialogPanel {
    return panel {
      contentWithBanner(this) {
        row {
          icon(LLMInstallerAIAssistantBranding.LogoFull)
        }.customize(UnscaledGapsY(bottom = 48))
        row {
          buttonsPlaceholder = placeholder().align(AlignX.FILL).customize(UnscaledGaps(bottom = 20))
        }
        row {
          topPlaceholder = placeholder().align(AlignX.FILL)
        }.customize(UnscaledGapsY(bottom = 35))
        createFeatureDescriptionsPanel(this)
        // An empty resizable row absorbs spare height, which keeps bottomPlaceholder pinned to the
        // bottom of the panel.
        row { label("").customize(UnscaledGaps.EMPTY) }.resizableRow()
        row {
          bottomPlaceholder = placeholder().align(AlignX.FILL)
        }
      }
    }
  }

  // A null descriptor opens the general discover panel. Otherwise a feature panel is opened for
  // that descriptor and index, and its discover-all action leads back to the general panel.
  private fun showWelcomeFeatureDescriptor(featureDescriptor: WelcomeFeatureDescriptor?, index: Int, location: Class<*>, navigationType: NavigationType) {
    val featureWelcomePanel = if (featureDescriptor == null) {
      AIAssistantWelcomeLogger.logWelcomeGuideOpened(location)
      AIAssistantWelcomeExtension.extension.createDiscoverAI(project)
    }
    else {
      AIAssistantWelcomeLogger.logFeatureDescriptionOpened(location, featureDescriptor, index, navigationType)
      FeatureWelcomePanel(project, featureDescriptor, index).apply {
        onDiscoverAll = Runnable { showWelcomeFeatureDescriptor(null, -1, javaClass, NavigationType.DIRECT) }
        init()
      }
    }
    // Removes the current content, either the scroll pane or a previous welcome panel. The back
    // action later restores the view by calling resetContent, which builds a fresh scroll pane
    // around the same panel.
    removeAll()
    featureWelcomePanel.onBack = Runnable {
      AIAssistantWelcomeLogger.logCloseClicked(featureWelcomePanel.javaClass, featureDescriptor)
      removeAll()
      resetContent()
      revalidate()
      repaint()
    }
    featureWelcomePanel.onFeatureSelected = WelcomeFeatureSelectedAction { descriptor, index, location, navigationType ->
      showWelcomeFeatureDescriptor(descriptor, index, location, navigationType)
    }
    // The caller's hook runs after onBack and onFeatureSelected are set, so it can replace either
    // of them.
    configureFeatureWelcomePanel(featureWelcomePanel)
    add(featureWelcomePanel)
    revalidate()
    repaint()
  }

  companion object {
    /**
     * Shared, fixed content for the fallback rows, listed in display order.
     */
    val activateSuggestions = listOf(
      ActivateSuggestion(LLMIcons.Login.FeatureContext, LLMInstallerBundle.message("panel.activate.suggestion.enjoy.ai.features")),
      ActivateSuggestion(LLMIcons.Login.FeatureComment, LLMInstallerBundle.message("panel.activate.suggestion.ask.anything")),
      ActivateSuggestion(LLMIcons.Login.FeatureCodeBlock, LLMInstallerBundle.message("panel.activate.suggestion.generate.code")),
      ActivateSuggestion(LLMIcons.Login.FeatureAnswer, LLMInstallerBundle.message("panel.activate.suggestion.explain.errors")),
      ActivateSuggestion(LLMIcons.Login.FeatureDocs, LLMInstallerBundle.message("panel.activate.suggestion.generate.commit.messages")),
    )
  }
}
