/*
 * Builds a full line request from an inline completion request, or declines it. Inside the
 * completion pipeline's read action it picks the most accurate language at the caret, finds that
 * language's supporter holder, builds the engine parameters and asks the location checks whether
 * to skip; the request is made only when all of these pass. The request then exposes the holder's
 * supporter as its language kit and the file's project.
 */
package org.jetbrains.completion.full.line.request

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.inline.MLCompletionInlineCompletionUtils
import com.intellij.ml.inline.completion.impl.kit.SkipLocationReason
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.openapi.project.Project
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter

/**
 * One full line completion request: the engine's parameters at the caret and the supporter of the language there.
 */
class FullLineRequest private constructor(
  parameters: MLCompletionParameters,
  val supporterHolder: FullLineLanguageSupporter.Holder,
) : MLCompletionRequest(parameters) {
  /**
   * Read from the holder on each access.
   */
  override val languageKit: FullLineLanguageSupporter get() = supporterHolder.supporter

  val project: Project get() = parameters.file.project

  companion object {
    /**
     * Null when no supporter serves the language at the caret, or when the place is one to skip; the reason is
     * reported to the session events.
     */
    suspend fun of(request: InlineCompletionRequest): FullLineRequest? = completionPipelineReadAction(request.editor) {
      val language = MLCompletionLanguageUtils.getMostAccurateLanguage(request)
      // No holder means no supporter for this language, so there is no request, and unlike a
      // skipped location nothing is reported.
      val holder = FullLineLanguageSupporter.getHolder(language) ?: return@completionPipelineReadAction null
      val parameters = MLCompletionParameters.buildFrom(request, holder.supporter, language)
      val skipReason = skipReason(parameters, holder.supporter)
      // A skip is fired as a session event before null is returned, so skipped places still show
      // up in the session's events.
      if (skipReason != null) {
        MLCompletionSessionEventsReporter.create(request).fire { SkipReason(skipReason) }
        return@completionPipelineReadAction null
      }
      FullLineRequest(parameters, holder)
    }

    private fun skipReason(parameters: MLCompletionParameters, supporter: FullLineLanguageSupporter): SkipLocationReason? {
      val settings = supporter.languageSettings
      // The general check comes first: a location that the mid-line invocation policy rejects is
      // NOT_APPLICABLE, and the supporter's own skip rules are not consulted.
      if (!MLCompletionInlineCompletionUtils.isApplicableLocation(parameters.inlineRequest, settings.midLineInvocationPolicy)) {
        return SkipLocationReason.NOT_APPLICABLE
      }
      return supporter.skipLocation.getReasonOrNull(parameters)
    }
  }
}
