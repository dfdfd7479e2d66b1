/*
 * Connects the shared ML inline-completion insert handling to this plugin's own per-language
 * supporter, project coroutine scope and project completion cache. The base handler asks for these
 * through the three overrides, so inserting a suggestion uses the plugin's services in place of
 * generic ones.
 */
package org.jetbrains.completion.full.line.impl.platform.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.inline.MLCompletionInsertHandler
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.completion.full.line.impl.platform.request.FullLineCompletionCache
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.services.FullLineServiceScope

internal class FullLineInlineCompletionInsertHandler(providerId: InlineCompletionProviderID) : MLCompletionInsertHandler(providerId) {
    /**
     * Returns null when no supporter is found for the language, which leaves the base handler
     * without a language kit.
     */
    override fun getLanguageKit(language: Language): MLCompletionLanguageKit? = FullLineLanguageSupporter.getInstance(language)

    override fun getCoroutineScope(project: Project): CoroutineScope = FullLineServiceScope.fullLineProjectScope(project)

    override fun getCacheService(project: Project): MLInlineCompletionCache = FullLineCompletionCache.getInstance(project)
}
