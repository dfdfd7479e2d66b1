package org.jetbrains.completion.full.line.impl.platform.inline

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSuggestionUpdateManager
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.project.Project
import org.jetbrains.completion.full.line.impl.platform.request.FullLineCompletionCache
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter

/**
 * Created by the full line provider only. It changes only where the language kit and the cache
 * come from; the provider id is handed to the base class.
 */
class FullLineSuggestionUpdateManager internal constructor(providerId: String) :
    MLCompletionSuggestionUpdateManager(providerId) {
    override fun getLanguageKit(language: Language): MLCompletionLanguageKit? {
        return FullLineLanguageSupporter.getInstance(language)
    }

    override fun getCacheService(project: Project): MLInlineCompletionCache {
        return FullLineCompletionCache.getInstance(project)
    }
}
