/*
 * Configures cloud inline completion for C# by giving the base kit its language settings, its
 * context collector and C#-specific helpers for imports, multiline, string literals, enclosures,
 * suggestion enrichment and relevance filtering. The settings and the collector are getters, so
 * they are rebuilt on every read and pick up a changed registry override. Every helper is a lazy
 * property, built once on first use. Both the settings and the collector lookup fall back to
 * CsharpContext.Rag through getDefaultCollector.
 */
package com.intellij.ml.llm.rider.csharp.completion

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.rider.csharp.CSharpEnclosuresSupporter
import com.intellij.ml.inline.completion.rider.csharp.CSharpImportFixer
import com.intellij.ml.inline.completion.rider.csharp.CSharpMultilineSupporter
import com.intellij.ml.inline.completion.rider.csharp.CSharpProtocolSuggestionEnricher
import com.intellij.ml.inline.completion.rider.csharp.CSharpStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollectorUtils
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.rider.csharp.completion.relevance.model.CSharpJetFilterModelService
import com.jetbrains.rider.languages.fileTypes.csharp.CSharpLanguage

class CSharpCloudCompletionKit: CloudCompletionLanguageKitBase() {
    /**
     * Resolves the collector through the ContextCollectorUtils extension on the active
     * languageSettings, passing the Rag default as the fallback; as a getter, the lookup runs
     * again on every read.
     */
    override val contextCollector: ContextCollector
        get() = with(ContextCollectorUtils) {
            languageSettings.findForNameOrDefault(getDefaultCollector())
        }

    override val defaultLanguageSettings: CloudCompletionKitSettings
        get() {
            // The registry value, when set, overrides the default strategy
            val strategy = ContextCollectorUtils.selectWithOverrides("completion.cloud.context.strategy.csharp", getDefaultCollector())

            // filterModelState is not passed here, so it keeps whatever default
            // CloudCompletionKitSettings gives it; filterModelService below reads that value.
            return CloudCompletionKitSettings(
                language = CSharpLanguage,
                isEnabledByDefault = true,
                contextCollectionStrategyName = strategy.name,
                controlModelState = ControlModelState.SILENT
            )
        }

    override val suggestionEnricher: SuggestionEnricher by lazy {
        CSharpProtocolSuggestionEnricher()
    }

    /**
     * Single source of the default strategy, used by both the settings and the collector lookup so
     * the two cannot disagree.
     */
    private fun getDefaultCollector(): CsharpContext = CsharpContext.Rag

    override val importFixer: ImportFixer by lazy {
        CSharpImportFixer()
    }

    override val multilineSupporter: MLCompletionMultilineSupporter by lazy {
        CSharpMultilineSupporter()
    }

    override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy {
        CSharpStringLiteralSupporter()
    }

    override val enclosures: MLCompletionEnclosuresSupporter by lazy {
        CSharpEnclosuresSupporter()
    }

    /**
     * Built once, so the filter model state is captured on first access; later changes to the
     * settings do not reach a service that already exists.
     */
    override val filterModelService: RelevanceModelService by lazy {
        CSharpJetFilterModelService(defaultLanguageSettings.filterModelState)
    }
}
