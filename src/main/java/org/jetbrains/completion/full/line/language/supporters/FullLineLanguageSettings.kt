/*
 * Holds per-language settings for full-line inline completion, with mutable defaults behind the
 * MLCompletionLanguageSettings contract. On construction, the init block lets a registry key raise
 * the multiline policy, and updateInExperiment later applies experiment setup for a language that
 * has a supporter.
 */
package org.jetbrains.completion.full.line.language.supporters

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageSettings
import com.intellij.ml.inline.completion.impl.kit.MidLineInvocationPolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.ApiStatus

data class FullLineLanguageSettings @JvmOverloads constructor(
    val inlineDebouncePolicy: InlineDebouncePolicy = InlineDebouncePolicy(),
    override var minLengthForNotValuableFilter: Int = 3,
    override var filterModelState: FilterModelState = FilterModelState.Silent,
    override var multilinePolicy: MultilinePolicyType = MultilinePolicyType.DISABLED,
    var interruptContextInitialization: Boolean = true,
    var formatterType: FormatterType = FormatterType.Trim,
    var multilinePostProcessorType: MultilinePostProcessorType = MultilinePostProcessorType.Default,
    var isExplicitFeedbackEnabled: Boolean = false,
    @NlsSafe @Suppress("unused") val customName: String? = null,
    override var muteFilters: Boolean = false,
    override var midLineInvocationPolicy: MidLineInvocationPolicy = MidLineInvocationPolicy.STRICT,
) : MLCompletionLanguageSettings {

    init {
        // Runs after all constructor properties are assigned, so a registry override replaces even
        // an explicitly passed multilinePolicy.
        overrideMultilinePolicy()
    }


    @ApiStatus.Internal
    fun updateInExperiment(language: Language) {
        // Returns without changing anything when no supporter exists for the language.
        FullLineLanguageSupporter.getInstance(language) ?: return
        // Calls languageSettingsSetup with the language's experiment state as receiver.
        with(FullLineLanguageSupporter.getExperimentState(language)) { languageSettingsSetup() }
    }

    /**
     * Both values are milliseconds: a 50 ms delay before invocation and a 150 ms minimum display
     * time by default.
     */
    data class InlineDebouncePolicy @JvmOverloads constructor(
        var delayBeforeInvocationMs: Int = 50,
        var minTimeToShowMs: Int = 150
    )


    private fun overrideMultilinePolicy() {
        /**
         * Only a value changed from its default counts; an untouched key leaves the constructed
         * policy.
         */
        val registryMultiline = Registry.get("full.line.enable.multiline.completions").takeIf { it.isChangedFromDefault }
            ?: return

        /**
         * A changed value of false does not force DISABLED; the constructed policy stays.
         */
        if (registryMultiline.asBoolean()) {
            multilinePolicy = MultilinePolicyType.SUITABLE
        }
    }
}
