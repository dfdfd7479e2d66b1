/*
 * Provides the base Swing panel for the welcome guide: a header with a discover link or caption
 * and a close link, above the subclass's content in a borderless scroll pane. Subclasses supply
 * createContent and build it with the title and featuresBlock helpers. The callbacks are read only
 * when a link or feature button is clicked, so they can be reassigned at any time. The exception
 * is onDiscoverAll, whose value at the time init runs decides once whether the header gets the
 * link or the caption.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.ui.AIAssistantBasePanel
import com.intellij.llmInstaller.ui.borderlessScrollPane
import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.EmptySpacingConfiguration
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.JBFont
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
abstract class BaseWelcomePanel(project: Project) : AIAssistantBasePanel(project) {
  /**
   * Invoked when the close link in the panel header is clicked.
   */
  var onBack: Runnable? = null
  /**
   * If set when the header is created, a "discover all" link is added to the panel header.
   *
   * Otherwise, a caption is shown instead of the link.
   */
  var onDiscoverAll: Runnable? = null
    set(value) {
      // Only the visibility of an existing link changes here; if the header was built while
      // onDiscoverAll was null, there is no link and the caption stays.
      field = value
      discoverAllLink?.isVisible = value != null
    }

  var onFeatureSelected: WelcomeFeatureSelectedAction? = null

  var onInstallPlugin: AtomicProperty<Runnable?> = AtomicProperty(null)

  private var discoverAllLink: ActionLink? = null

  /**
   * The header is built before the content and reads onDiscoverAll, so that callback must be set
   * before this call.
   */
  fun init() {
    val header = createHeader()
    val content = createContent()

    add(header, BorderLayout.NORTH)
    add(borderlessScrollPane(content), BorderLayout.CENTER)
  }

  private fun createHeader() = panel {
    customizeSpacingConfiguration(EmptySpacingConfiguration()) {
      panel {
        row {
          // This branch runs only once, when the header is built.
          if (onDiscoverAll != null) {
            discoverAllLink = link(LLMInstallerBundle.message("welcome.discover.discover.all")) {
              // The current value is read on each click, so a later reassignment of onDiscoverAll
              // takes effect without rebuilding the header.
              onDiscoverAll?.run()
            }.component
          } else {
            text(LLMInstallerBundle.message("welcome.discover.discover.features"))
              .applyToComponent { font = JBFont.h3() }
              .bold()
          }
          link(LLMInstallerBundle.message("welcome.discover.ai.close")) {
            // A null onBack makes the close link do nothing.
            onBack?.run()
          }
            .align(AlignX.RIGHT)
        }
      }.customize(UnscaledGaps(22, 20, 14, 20))

      separator()
    }
  }

  protected abstract fun createContent(): JComponent

  /**
   * Adds a large heading row with fixed gaps of 24 above and 12 below.
   */
  protected fun Panel.title(text: String) {
    panel {
      row {
        text(text)
          .resizableColumn()
          .applyToComponent { font = JBFont.h1() }
      }
    }.customize(UnscaledGaps(24, 0, 12))
  }

  protected fun Panel.featuresBlock(caption: String, icon: Icon?, featureDescriptors: List<WelcomeFeatureDescriptor>) {
    // An empty list adds nothing, not even the caption row.
    if (featureDescriptors.isEmpty()) return
    panel {
      row {
        // Without an icon, the caption starts at the left edge with no gap.
        if (icon != null) {
          icon(icon)
            .customize(UnscaledGaps(right = IntelliJSpacingConfiguration().horizontalSmallGap))
        }
        text(caption)
          .bold()
      }
    }.customize(UnscaledGaps(top = 12, bottom = 12))

    // Each selection reported by the buttons is passed on unchanged to whichever onFeatureSelected
    // is set at that moment, and it is dropped if that callback is null.
    createFeaturesButtons(featureDescriptors, false, 0, 12, this@BaseWelcomePanel, project, false) { featureDescriptor, index, location, navigationType ->
      onFeatureSelected?.onFeatureSelected(featureDescriptor, index, location, navigationType)
    }
  }
}
