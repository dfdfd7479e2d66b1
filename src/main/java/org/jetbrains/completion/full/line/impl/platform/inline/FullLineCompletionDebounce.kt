/*
 * Sets the typing delay of full line completion: the provider waits the delay from the debounce
 * policy of the supporter found for the request's language, and context collection never waits.
 */
package org.jetbrains.completion.full.line.impl.platform.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.inline.completion.impl.inline.MLCompletionDebounce
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter

/**
 * While the user types, full line completion waits the delay that the language's debounce policy sets.
 */
object FullLineCompletionDebounce : MLCompletionDebounce() {
  /**
   * A missing supporter, settings or policy gives a delay of zero; a policy delay of 150 gives 150
   * milliseconds.
   */
  override fun getDefaultProviderDebounce(request: InlineCompletionRequest): Duration =
    FullLineLanguageSupporter.getInstance(MLCompletionLanguageUtils.getMostAccurateLanguage(request))
      ?.languageSettings?.inlineDebouncePolicy?.delayBeforeInvocationMs?.milliseconds ?: Duration.ZERO

  override fun getContextCollectionDebounce(request: InlineCompletionRequest): Duration = Duration.ZERO
}
