/*
 * Configures how proposals from a cloud completion request are post-processed. The red-code policy
 * and the relaxed-filter decision come from the cloud completion settings and the request. The
 * analyzer and the filter-model processing are built from the request's language kit, parameters
 * and session logger. Extra soft filters are appended to the list the base class passes in.
 * Settings, toggles and the registry are read again on each getter call, not cached.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineProvider
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.SequentialProposalsAnalyzer
import com.intellij.ml.inline.completion.impl.postprocessing.filter.CloudControlModelFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.InsideCommentFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.NotValuableFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.relevance.FilterModelProcessing
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize

import kotlin.text.toBooleanStrictOrNull

class CloudCompletionPipelineProvider(
    private val request: CloudCompletionRequest
) : MLCompletionPipelineProvider(request) {

    override fun getRedCodePolicy(): RedCodePolicy = CloudCompletionSettings.getInstance().state.policy.redCodePolicy

    override fun getMaxSuggestionsForAnalysis(): Int = 1 // analyze only top-1

    /**
     * True when either the language's own settings or the global feature toggle enables completion
     * in comments; when false, patchSoftFilters adds InsideCommentFilter.
     */
    val allowTextCompletion: Boolean
        get() = request.languageKit.languageSettings.completionInCommentsEnabled || FeatureToggles.completionInCommentsEnabled

    val minLengthForNotValuableFilter: Int
        get() = request.languageKit.languageSettings.minLengthForNotValuableFilter

    private fun isFromDirectCall(request: CloudCompletionRequest): Boolean {
        val event = request.parameters.inlineRequest.event
        return event is InlineCompletionEvent.DirectCall
    }

    /**
     * Filters are relaxed if bypass-on-direct-call is set and the triggering event was a
     * DirectCall, if the policy ignores soft filters, or if the base class says so; because of the
     * short-circuiting ||, the super call runs only when neither earlier check holds.
     */
    override fun getRelaxedFilters(): Boolean {
        val settings = CloudCompletionSettings.getInstance().state
        return (settings.bypassFiltersOnDirectCall && isFromDirectCall(request)) ||
                settings.policy.ignoreSoftFilters ||
                super.getRelaxedFilters()
    }

    override fun getAnalyzer(): SequentialProposalsAnalyzer {
        return SequentialProposalsAnalyzer(request.languageKit, request.parameters, request.sessionLogger, getRedCodePolicy())
    }

    override fun getFilterModelProcessing(): FilterModelProcessing {
        // Every filter-model state except Silent enables filtering from settings; a non-null
        // registry override takes precedence, so "false" disables filtering even when the state is
        // not Silent.
        val enabledFromSettings = request.languageKit.languageSettings.filterModelState != FilterModelState.Silent
        return FilterModelProcessing(
            kit = request.languageKit,
            sessionLogger = request.sessionLogger,
            enableFiltering = forcedEnabledFiltering ?: enabledFromSettings
        )
    }

    /**
     * CloudControlModelFilter and NotValuableFilter are added on every call, and
     * InsideCommentFilter is added only when completion in comments is not allowed.
     */
    override fun patchSoftFilters(filters: MutableList<ProposalFilter>, lastLine: String) {
        filters += CloudControlModelFilter
        filters += NotValuableFilter(minLengthForNotValuableFilter)

        if (!allowTextCompletion) {
            filters += InsideCommentFilter(request.parameters)
        }
    }
}

// Registry override for the filter model: empty means "use settings", otherwise a strict boolean.
private val forcedEnabledFiltering: Boolean?
    get() = Registry.get("completion.cloud.forceFilterModel").asString().nullize()?.toBooleanStrictOrNull()
