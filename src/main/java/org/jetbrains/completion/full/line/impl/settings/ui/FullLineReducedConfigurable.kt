/*
 * Builds the reduced settings page for full line completion with the Kotlin UI DSL. If no
 * third-party conflict exists, an enable checkbox bound to the settings state gates an indented
 * block of hardware or launch warnings, per-language checkboxes and a download-policy combo box.
 * If a conflict exists, only a disabled, unticked checkbox is shown. Listed languages must have
 * model settings and be shown in settings (or the build is Nightly). They are ordered by bundled
 * state, primary IDE language rank and display name, then grouped by shared model descriptor.
 */
package org.jetbrains.completion.full.line.impl.settings.ui

import com.intellij.lang.IdeLanguageCustomization
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionConfigurableBase
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.toNullableProperty
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.ui.layout.ComponentPredicate
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.impl.hardware.FullLineHardwareInfoService
import org.jetbrains.completion.full.line.impl.local.LocalGeneratorsCache
import org.jetbrains.completion.full.line.impl.local.files.DownloadModelConsentPolicy
import org.jetbrains.completion.full.line.impl.local.files.LocalModelsDownloadConsentManager
import org.jetbrains.completion.full.line.impl.local.files.LocalModelsShipmentState
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle
import org.jetbrains.completion.full.line.impl.settings.ui.components.languageCheckBox
import org.jetbrains.completion.full.line.language.localModelDescriptor
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.settings.FullLineSettings

@Suppress("Unused")
class FullLineReducedConfigurable : MLCompletionConfigurableBase() {
    private val settings = service<FullLineSettings>()
    /**
     * Assigned inside the first row lambda, which runs before the indented block calls enabledIf
     * with it, so reading it earlier would throw.
     */
    private lateinit var flccEnabled: ComponentPredicate
    private val generalState = settings.settingsState

    // region Component
    override fun Panel.createSwitchableContent(): ComponentPredicate =
        if (!MLCompletionThirdPartyConflictSupport.getInstance().conflictExists()) {
            row {
                flccEnabled = checkBox(FullLineBundle.message("full.line.settings.header"))
                    .comment(FullLineBundle.message("full.line.settings.header.description"))
                    .bindSelected(generalState::enable)
                    .selected
            }
            indent {
                // Only one warning appears: incompatible hardware takes precedence over blocked
                // generator descriptors.
                if (FullLineHardwareInfoService.getInstance().currentCompatibilityState == FullLineHardwareInfoService.CompatibilityState.INCOMPATIBLE) {
                    row {
                        text("<icon src='AllIcons.General.Warning'>&nbsp;" + FullLineBundle.message("full.line.settings.header.comment.avx2.unsupported"))
                    }
                } else if (LocalGeneratorsCache.getInstance().hasBlockedDescriptors()) {
                    row {
                        text("<icon src='AllIcons.General.Warning'>&nbsp;" + FullLineBundle.message("full.line.settings.header.comment.launch.errors"))
                    }
                }
                settings()
            }.enabledIf(flccEnabled)
            // The same predicate that enables the indented block is returned as the
            // switchable-content result.
            flccEnabled
        } else {
            row {
                checkBox(FullLineBundle.message("full.line.settings.header"))
                    .selected(false)
                    .enabled(false)
            }
            // Nothing in this branch can be switched on, so a constant false predicate is
            // returned.
            ComponentPredicate.FALSE
        }

    // endregion

    /**
     * Shows error message
     */
    private fun Panel.notAvailable(cause: String?): Row = row {
        // A null cause logs the bare message; for example the cause "No supported languages
        // installed" appends ", cause: No supported languages installed.".
        LOG.info("Settings are not available" + (cause?.let { ", cause: $cause." } ?: ""))
        comment(FullLineBundle.message("full.line.settings.not.available"))
    }

    /**
     * Shows general settings for the plugin
     */
    private fun Panel.settings() {
        LOG.info("Settings opening")

        // Models that support settings
        // Exclude hidden ones if not Nightly
        val languages = FullLineSettings.getAvailableLanguagesWithModel().mapNotNull { FullLineLanguageSupporter.getHolder(it) }
            .filter { (_, supporter) ->
                (NightlySupport.isNightly || supporter.showInSettings) && supporter.modelSettings != null
            }
            .map { (language, _) -> language }

        val langs = languages.sortDisplayedLanguages()

        // With no displayable languages, the model checkboxes and the download policy row are both
        // skipped.
        if (langs.isEmpty()) {
            notAvailable("No supported languages installed")
            return
        }

        localModels(langs)

        row { downloadConsentPolicy() }.topGap(TopGap.SMALL)
    }

    private fun Panel.localModels(languages: List<Language>) {
        val checkBoxes = languages.map { language ->
            row {
                // The label uses the supporter's custom name when one is set, otherwise the
                // language display name.
                languageCheckBox(this@FullLineReducedConfigurable.settings, language, languages, LOG) {
                    FullLineLanguageSupporter.getInstance(it)?.languageSettings?.customName ?: language.displayName
                }
            }
        }

        // Every apply of this panel shuts down all cached local generators, whichever setting
        // changed.
        onApply {
            LocalGeneratorsCache.getInstance().shutdownAll()
        }
    }

    private fun Row.downloadConsentPolicy() {
        label(FullLineBundle.message("full.line.settings.download.policy.label"))

        // Offers every consent policy entry. The manager's property is wrapped with
        // toNullableProperty because bindItem binds a nullable value.
        comboBox(
            items = DownloadModelConsentPolicy.entries,
            renderer = listCellRenderer("") {
                toolTipText = value.description
                text(value.displayName)
            },
        ).bindItem(LocalModelsDownloadConsentManager.getInstance()::consentPolicy.toNullableProperty())
    }

    private fun List<Language>.sortDisplayedLanguages(): List<Language> {
        class LangInfo(
            val language: Language,
            val descriptor: LocalModelDescriptor?,
            val languageIndex: Int,
            val bundled: Boolean,
        )

        val primaryLangs = IdeLanguageCustomization.getInstance().primaryIdeLanguages

        return this
            .map { language ->
                val modelSettings = FullLineLanguageSupporter.modelSettingsFor(language)
                val modelDescriptor = modelSettings?.localModelDescriptor

                // Languages absent from the primary list get Int.MAX_VALUE so they sort after all
                // primary ones; with primaries [Java, Kotlin], Kotlin ranks 1 and Python ranks
                // Int.MAX_VALUE.
                val languageIndex = primaryLangs
                    .indexOf(language)
                    .let { if (it == -1) Int.MAX_VALUE else it }

                // Bundled languages sort first, since the comparator orders this flag descending.
                val isLanguageBundled = LocalModelsShipmentState.getState(language) == LocalModelsShipmentState.BUNDLED

                LangInfo(language, modelDescriptor, languageIndex, isLanguageBundled)
            }
            .sortedWith(
                compareByDescending<LangInfo> { it.bundled }
                .thenBy { it.languageIndex }
                .thenBy { it.language.displayName }
            )
            // Keep languages sharing the same model next to each other
            .groupBy { it.descriptor }
            .values.flatten().map { it.language }
    }

    override fun getHelpTopic(): String = "full.line.completion.settings"
    /**
     * The configurable id is the same string as its help topic.
     */
    override fun getId(): String = helpTopic
    override fun getDisplayName(): String = FullLineBundle.message("full.line.configurable.name")

    companion object {
        private val LOG = Logger.getInstance(FullLineReducedConfigurable::class.java)
    }
}
