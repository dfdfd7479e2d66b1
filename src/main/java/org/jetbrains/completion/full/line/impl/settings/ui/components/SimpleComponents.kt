/*
 * Builds a settings checkbox for one language, plus status text or a download link beside it. The
 * checkbox is enabled only when the language's local model is bundled or downloaded. Clicking the
 * download link ticks the box and marks the language as downloading. It also enables every
 * displayed language that shares the same model descriptor and requests an async file refresh
 * through the consent manager. Turning a language on or off also switches its sub-languages that
 * are flagged enableWithParent.
 */
package org.jetbrains.completion.full.line.impl.settings.ui.components

import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.actionListener
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.layout.ComponentPredicate

import java.awt.Dimension

import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.impl.local.files.LocalModelsDownloadConsentManager
import org.jetbrains.completion.full.line.impl.local.files.LocalModelsFilesService
import org.jetbrains.completion.full.line.impl.local.files.LocalModelsShipmentState
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle
import org.jetbrains.completion.full.line.language.localModelDescriptor
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.settings.FullLineSettings

const val LANGUAGE_CHECKBOX_NAME = "full-line@language-checkbox"

fun Row.languageCheckBox(
  settings: FullLineSettings,
  language: Language,
  displayedLanguages: List<Language>,
  logger: Logger,
  getDisplayName: (Language) -> String
): Cell<JBCheckBox> {
  // Holds the longest displayed name so that all checkboxes get the same minimum width; it is null
  // for an empty list, and then the language id is measured instead.
  val longestLanguage = displayedLanguages
    .map{ getDisplayName(it) }
    .maxByOrNull(String::length)

  val languageCheckBox = checkBox(getDisplayName(language))
    .applyToComponent {
      isSelected = FullLineSettings.getInstance().getLangState(language).enabled

      // Width is in pixels for the checkbox's current font; for example, an 80 px label gives a
      // minimum width of 116.
      val languageLabelSize = getFontMetrics(font)
        .stringWidth(longestLanguage ?: language.id)

      minimumSize = Dimension(36 + languageLabelSize, preferredSize.height)
      name = LANGUAGE_CHECKBOX_NAME
    }
    .enabledIf(object : ComponentPredicate() {
      // The state is read each time the predicate is invoked, so a finished download is picked up
      // on the next check.
      override fun invoke(): Boolean = when(LocalModelsShipmentState.getState(language)) {
        LocalModelsShipmentState.BUNDLED, LocalModelsShipmentState.DOWNLOADED -> true
        else -> false
      }

      // Registers nothing, so changes in shipment state are not pushed to the checkbox through
      // this predicate.
      override fun addListener(listener: (Boolean) -> Unit) {}
    })

  // Read once, so the text or link added beside the checkbox reflects the state at build time.
  val modelState = LocalModelsShipmentState.getState(language)
  addDownloadInformation(settings, language, modelState, displayedLanguages, logger) {
    languageCheckBox.component.isSelected = true
  }

  // A disabled box normally reads as unchecked, but during a download it shows the saved setting;
  // the setter writes through to sub-languages too.
  return languageCheckBox
    .bindSelected(
      getter = {
        (languageCheckBox.component.isEnabled || LocalModelsShipmentState.getState(language) == LocalModelsShipmentState.DOWNLOADING)
          && settings.getLangState(language).enabled
      },
      setter = { switchLanguageAndSubLanguages(settings, language, it) }
    )
}

/**
 * Adds state-specific UI: an error log when the model is unavailable, a downloading note, or a
 * download link; other states add nothing.
 */
private fun Row.addDownloadInformation(
  settings: FullLineSettings,
  language: Language,
  state: LocalModelsShipmentState,
  displayedLanguages: List<Language>,
  logger: Logger,
  onDownloadClick: () -> Unit
) {
  when (state) {
    LocalModelsShipmentState.UNAVAILABLE -> cannotGetModelDescriptorError(logger, language)

    LocalModelsShipmentState.DOWNLOADING -> comment(FullLineBundle.message("full.line.settings.language.downloading.comment"))

    LocalModelsShipmentState.AVAILABLE_TO_DOWNLOAD -> {
      val modelDescriptor = getDescriptor(language)

      // Without a descriptor no download can start, so the case falls through to the error below.
      if (modelDescriptor != null) {
        // Hidden until the link's action listener hides the link and shows this text in its place.
        val beforeDownload = comment(FullLineBundle.message("full.line.settings.language.download.start.comment"))
          .apply { visible(false) }

        link(FullLineBundle.message("full.line.settings.language.download.button")) {
          // Ticks the checkbox before settings are written for every language that shares the
          // descriptor.
          onDownloadClick()

          LocalModelsShipmentState.downloadingStarted(language)
          enableForDescriptor(settings, modelDescriptor, displayedLanguages)

          // The async refresh is requested only inside the consent manager's callback.
          LocalModelsDownloadConsentManager.getInstance().withGrantingConsent(language) {
            val localModelsFilesService = LocalModelsFilesService.getInstance()
            localModelsFilesService.refreshAsyncFor(modelDescriptor)
          }
        }.actionListener { _, component ->
          component.isVisible = false
          beforeDownload.visible(true)
        }

        // Skips the error logging that is reserved for a missing descriptor.
        return
      }

      cannotGetModelDescriptorError(logger, language)
    }

    else -> {}
  }
}

/**
 * Languages can share one model; each displayed language whose descriptor equals this one is
 * switched on, including the clicked language.
 */
private fun enableForDescriptor(settings: FullLineSettings, descriptor: LocalModelDescriptor, displayedLanguages: List<Language>) {
  displayedLanguages.forEach {
    if (getDescriptor(it) == descriptor) {
      switchLanguageAndSubLanguages(settings, it, true)
    }
  }
}

/**
 * Sub-languages without enableWithParent keep their own setting.
 */
private fun switchLanguageAndSubLanguages(settings: FullLineSettings, language: Language, enabled: Boolean) {
  settings.getLangState(language).enabled = enabled
  FullLineLanguageSupporter.listOfSubLanguages(language)
    .filter { it.second.enableWithParent }
    .forEach { settings.getLangState(it.first).enabled = enabled }
}

private fun getDescriptor(language: Language) =
  FullLineLanguageSupporter.modelSettingsFor(language)?.localModelDescriptor

/**
 * A language shown in settings is expected to have a descriptor, so its absence is logged as an
 * error.
 */
private fun cannotGetModelDescriptorError(logger: Logger, language: Language) =
  logger.error("Full Line cannot retrieve information about the model for ${language.displayName}, however, it's displayed in the settings.")
