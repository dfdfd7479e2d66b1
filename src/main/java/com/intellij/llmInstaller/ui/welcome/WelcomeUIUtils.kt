/*
 * Builds the welcome screen's short feature list with the Kotlin UI DSL: an optional branded
 * header, one disclosure button per feature and a discover-all link. The set of features depends
 * on the running IDE. Building the list resets the project's ordered navigation service and
 * registers each feature again. This keeps the indices passed to the selection callback in the
 * order shown, which previous/next stepping relies on.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.getJBADisplayName
import com.intellij.llmInstaller.ui.welcome.features.AskAboutCodeDescriptor
import com.intellij.llmInstaller.ui.welcome.features.CodeGenerationDescriptor
import com.intellij.llmInstaller.ui.welcome.features.ExplainRuntimeErrorDescriptor
import com.intellij.llmInstaller.ui.welcome.features.GenerateCommitMessagesDescriptor
import com.intellij.llmInstaller.ui.welcome.features.SqlAskInsightsDescriptor
import com.intellij.llmInstaller.ui.welcome.features.SqlAttachSchemaDescriptor
import com.intellij.llmInstaller.ui.welcome.features.SqlCorrectSyntaxDescriptor
import com.intellij.llmInstaller.ui.welcome.features.SqlGenerateByNLRequestDescriptor
import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor
import com.intellij.llmInstaller.ui.welcome.features.WriteDocumentationDescriptor
import com.intellij.openapi.project.Project
import com.intellij.ui.components.DisclosureButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.EmptySpacingConfiguration
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.impl.DslComponentPropertyInternal
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.UnscaledGapsY
import com.intellij.util.PlatformUtils
import com.intellij.util.ui.JBFont
import javax.swing.JComponent

/**
 * Spacing constants shared by welcome panels; BUTTONS_GAP separates consecutive feature buttons.
 */
object WelcomeUIUtils {

  const val LEFT_RIGHT_GAP: Int = 20

  const val HEADER_TOP = 22
  const val HEADER_BOTTOM = 14

  const val TITLE_TOP = 24
  const val TITLE_BOTTOM = 12

  const val FEATURE_BLOCK_GAP = 12

  const val BUTTONS_GAP = 6

  const val PREVIOUS_NEXT_BUTTONS_INNER_GAP = 6

  const val PREVIOUS_NEXT_BUTTONS_TOP = 24

}

/**
 * When showTopPanel is true, a logo, a title and a description replace the bold features heading.
 * topGap sits above the first feature button. The component is used only for its class, which goes
 * to the callback as the location.
 */
fun createShortDiscoverAI(
  component: JComponent,
  project: Project,
  onFeatureSelected: WelcomeFeatureSelectedAction,
  onDiscoverAll: Runnable,
  showTopPanel: Boolean,
  topGap: Int = 20,
): JComponent {
  val panel = panel {
    if (!showTopPanel) {
      row {
        text(LLMInstallerBundle.message("welcome.short.discover.title.features.title"))
          .applyToComponent {
            font = JBFont.h3().asBold()
          }
      }
    }
    // Rows in this block use empty spacing, so their gaps come only from the explicit customize
    // calls.
    customizeSpacingConfiguration(EmptySpacingConfiguration()) {

      if (showTopPanel) {
        row {
          icon(LLMInstallerAIAssistantBranding.Logo48Colored)
        }.customize(UnscaledGapsY(top = 30, bottom = 30))

        row {
          text(LLMInstallerBundle.message("welcome.short.discover.title", LLMInstallerAIAssistantBranding.Name))
            .applyToComponent { font = JBFont.h1() }
        }.customize(UnscaledGapsY(bottom = 8))

        row {
          val displayName = getJBADisplayName()
          // Falls back to a message without a name when getJBADisplayName returns a blank string.
          text(if (displayName.isBlank()) {
            LLMInstallerBundle.message("welcome.short.discover.noname.description")
          }
          else LLMInstallerBundle.message("welcome.short.discover.description", displayName)
          ).applyToComponent {
            // Sets the preferred column width that the DSL uses when word-wrapping this label.
            putClientProperty(DslComponentPropertyInternal.PREFERRED_COLUMNS_LABEL_WORD_WRAP, 10)
          }
        }
      }

      // Clearing first makes navigation indices restart at 0 on each build; without it, repeated
      // builds would append duplicates and shift the indices.
      WelcomeFeaturesOrderedNavigationService.getInstance(project).clearFeatures()
      createFeaturesButtons(welcomeFeatureDescriptors(), showIcons = true,
                            topGap = topGap, bottomGap = 22, component, project, isHomeScreen = true,
                            onFeatureSelected = onFeatureSelected)
    }

    row {
      link(LLMInstallerBundle.message("welcome.short.discover.link.discover.all.short")) {
        onDiscoverAll.run()
      }
    }
  }

  panel.isOpaque = false

  return panel

}

/**
 * The home screen uses the small disclosure button variant.
 */
private fun createDisclosureButton(isHomeScreen: Boolean) = if (isHomeScreen) DisclosureButton.createSmallButton()
else DisclosureButton()

/**
 * Adds one row per descriptor in list order and registers each descriptor with the navigation
 * service. Only the first button gets topGap and only the last gets bottomGap; each of the others
 * is followed by BUTTONS_GAP. Off the home screen, buttons stretch to full width.
 */
fun Panel.createFeaturesButtons(
  featureDescriptors: List<WelcomeFeatureDescriptor>,
  showIcons: Boolean,
  topGap: Int,
  bottomGap: Int,
  location: JComponent,
  project: Project,
  isHomeScreen: Boolean = false,
  onFeatureSelected: WelcomeFeatureSelectedAction,
) {
  featureDescriptors.forEachIndexed { index, featureDescriptor ->

    val navigationIndex = WelcomeFeaturesOrderedNavigationService.getInstance(project)
      .addFeature(featureDescriptor)

    row {
      val disclosureButtonTextCell = cell(createDisclosureButton(isHomeScreen))

      val isLastOnTheList = index == featureDescriptors.size - 1
      if (!isHomeScreen) {
        disclosureButtonTextCell.align(AlignX.FILL).customize(UnscaledGaps(top = if (index == 0) topGap else 0,
                                                                           bottom = if (isLastOnTheList) bottomGap else WelcomeUIUtils.BUTTONS_GAP))
      }
      else
        disclosureButtonTextCell.customize(UnscaledGaps(top = if (index == 0) topGap else 0,
                                                        bottom = if (isLastOnTheList) bottomGap else WelcomeUIUtils.BUTTONS_GAP))

      disclosureButtonTextCell.applyToComponent {
        isOpaque = false
        text = featureDescriptor.title
        if (showIcons) icon = featureDescriptor.icon
        addActionListener {
          // The listener captures this row's descriptor and navigation index and reports a direct
          // selection.
          onFeatureSelected.onFeatureSelected(featureDescriptor, navigationIndex, location::class.java,
                                              NavigationType.DIRECT)
        }
      }
    }

  }

}

/**
 * DataGrip gets the SQL features, DataSpell gets the agent list from DiscoverAIWelcomePanel, and
 * other IDEs get the general coding features.
 */
private fun welcomeFeatureDescriptors(): List<WelcomeFeatureDescriptor> {
  return if (PlatformUtils.isDataGrip()) {
    listOf(
      SqlGenerateByNLRequestDescriptor,
      SqlAttachSchemaDescriptor,
      SqlAskInsightsDescriptor,
      SqlCorrectSyntaxDescriptor
    )
  } else if (PlatformUtils.isDataSpell()) {
    DiscoverAIWelcomePanel.agentDescriptors()
  } else {
    listOf(
      CodeGenerationDescriptor,
      WriteDocumentationDescriptor,
      GenerateCommitMessagesDescriptor,
      AskAboutCodeDescriptor,
      ExplainRuntimeErrorDescriptor
    )
  }
}
