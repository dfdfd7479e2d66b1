/*
 * Configures cloud inline completion for Razor files in the same shape as the C# kit. Its settings
 * come from a strategy that the registry can override, its collector is looked up from the active
 * settings, and RazorCollectors.Rag is the shared default for both. Unlike the C# kit, it
 * overrides only the multiline and string literal helpers, returning fixed library constants, and
 * leaves every other helper to the base class.
 */
package com.intellij.ml.llm.rider.csharp.completion.razor

import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollectorUtils
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.jetbrains.rider.razor.psi.RazorLanguage

class RazorCloudCompletionKit: CloudCompletionLanguageKitBase() {
    /**
     * Rebuilt on each read, so a changed value of the Razor registry key takes effect the next
     * time the settings are requested.
     */
    override val defaultLanguageSettings: CloudCompletionKitSettings
        get() {
            // The registry value, when set, overrides the default strategy
            val strategy = ContextCollectorUtils.selectWithOverrides("completion.cloud.context.strategy.razor", getDefaultCollector())
            return CloudCompletionKitSettings(
                language = RazorLanguage,
                isEnabledByDefault = true,
                contextCollectionStrategyName = strategy.name,
                controlModelState = ControlModelState.SILENT
            )
        }

    override val contextCollector: ContextCollector
        get() = with(ContextCollectorUtils) {
            languageSettings.findForNameOrDefault(getDefaultCollector())
        }

    private fun getDefaultCollector(): RazorCollectors = RazorCollectors.Rag

    /**
     * Plain getters are enough here because they return existing constants; nothing is created, so
     * no lazy initialisation is needed.
     */
    override val multilineSupporter: MLCompletionMultilineSupporter
        get() = MLCompletionMultilineSupporter.ALWAYS

    override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
        get() = MLCompletionStringLiteralSupporter.EMPTY
}
