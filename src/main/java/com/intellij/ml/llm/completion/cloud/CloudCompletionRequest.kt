/*
 * Builds a cloud completion request from an inline completion request and decides whether
 * completion should run at that location. The factory of runs inside the completion pipeline read
 * action. It resolves the language kit, builds the parameters, and reports comment positions and
 * skip reasons to the session reporter, returning null when the location is skipped. A built
 * request later produces a Snapshot through snapshot(), which runs the suspending multi-line
 * policy check and bundles its result with the trigger event, language kit, project and session
 * logger.
 */
package com.intellij.ml.llm.completion.cloud

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.IsComment
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.MultilineApplicability
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.inline.MLCompletionInlineCompletionUtils
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultiLinePolicies
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultiLinePolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.kit.SkipLocationReason
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.ml.llm.completion.cloud.inline.getFileExtension
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionMultiLinePolicy
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.ml.llm.completion.impl.CloudPrivacyImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresReadLock
import org.jetbrains.annotations.TestOnly

class CloudCompletionRequest private constructor(
  parameters: MLCompletionParameters,
  override val languageKit: CloudCompletionLanguageKit,
) : MLCompletionRequest(parameters) {
  companion object {
    /**
     * This is a getter, so a new logger wrapper is created on each access instead of being stored.
     */
    private val logger: MLCompletionLogger
      get() = MLCompletionLogger(Logger.getInstance(Companion::class.java), MLCompletionLogger.FeatureType.Completion)

    suspend fun of(request: InlineCompletionRequest): CloudCompletionRequest? = completionPipelineReadAction(request.editor) {
      val lang = MLCompletionLanguageUtils.getMostAccurateLanguage(request)
      // Throws IllegalArgumentException when no language kit matches the pair of language and file
      // extension.
      val languageKit = requireNotNull(
        CloudCompletionLanguageKit[lang, request.getFileExtension()]
      )
      val parameters = MLCompletionParameters.buildFrom(request, languageKit, lang)
      // The comment event fires whatever the skip decision turns out to be, so comment positions
      // are reported even for requests that are kept.
      if (parameters.isComment) {
        MLCompletionSessionEventsReporter.create(request).fire { IsComment }
      }
      val skipReason = skipReason(parameters)
      if (skipReason != null) {
        MLCompletionSessionEventsReporter.create(request).fire { SkipReason(skipReason) }
        // The labeled return exits only the read-action lambda, which makes of return null.
        return@completionPipelineReadAction null
      }
      else {
        CloudCompletionRequest(
          parameters,
          languageKit
        )
      }
    }

    /**
     * Builds a request without privacy or location checks and without firing any session events.
     */
    @TestOnly
    suspend fun ofUnsafe(request: InlineCompletionRequest): CloudCompletionRequest {
      return readAction {
        val lang = MLCompletionLanguageUtils.getMostAccurateLanguage(request)
        val languageKit = requireNotNull(
          CloudCompletionLanguageKit[lang, request.getFileExtension()]
        )
        CloudCompletionRequest(
          MLCompletionParameters.buildFrom(request, languageKit, lang),
          languageKit
        )
      }
    }

    /**
     * Checks run in order and the first hit wins: privacy exclusion, missing kit, inapplicable
     * location, then the kit's own skip rule. For example, a caret in a comment gets COMMENT from
     * the kit, and that becomes null, so completion proceeds, when either the language setting or
     * the feature toggle allows comments. Any other reason, or COMMENT with both flags off, is
     * returned unchanged.
     */
    @RequiresReadLock
    private fun skipReason(parameters: MLCompletionParameters): SkipLocationReason? {
      if (CloudPrivacyImpl.isExcludedViaPrivacy(parameters.inlineRequest))
        return SkipLocationReason.AI_IGNORE

      val language = parameters.accurateLanguage
      val kit = CloudCompletionLanguageKit[language, parameters.inlineRequest.getFileExtension()] ?: return SkipLocationReason.DISABLED_LANGUAGE

      // The language's mid-line invocation policy is passed in, so whether the caret may sit
      // inside a line depends on the language.
      val applicable = MLCompletionInlineCompletionUtils.isApplicableLocation(parameters.inlineRequest, kit.languageSettings.midLineInvocationPolicy)
      if (!applicable) return SkipLocationReason.NOT_APPLICABLE

      val isInComment = kit.skipLocation.getReasonOrNull(parameters)
      val completionInCommentEnabledByUser = kit.languageSettings.completionInCommentsEnabled || FeatureToggles.completionInCommentsEnabled
      return when {
        isInComment == SkipLocationReason.COMMENT && completionInCommentEnabledByUser -> null
        else -> isInComment
      }
    }
  }

  /**
   * Taken from the file's project when the request is constructed.
   */
  val project: Project = parameters.file.project

  suspend fun snapshot(): Snapshot {
    val multiLineSuitable = isMultiLineSuitable()
    return Snapshot(
      multiLineSuitable,
      parameters.inlineRequest.event,
      languageKit,
      project,
      sessionLogger,
    )
  }

  /**
   * A forced policy, if one is set, replaces the default. The check result is logged and fired to
   * the session before it is returned.
   */
  private suspend fun isMultiLineSuitable(): MultiLineApplicabilityResult {
    val multiLinePolicyType = CloudCompletionMultiLinePolicy.forcedPolicyOrDefault(this)
    logger.debug("Multi-line policy type: $multiLinePolicyType")
    val result = multiLinePolicy(multiLinePolicyType).check()
    sessionLogger.fire { MultilineApplicability(result) }
    return result
  }

  override fun multiLinePolicy(type: MultilinePolicyType): MLCompletionMultiLinePolicy {
    // When the global ML settings disallow multi-line completion, the requested type is replaced
    // by DISABLED.
    val actualPolicy = type.takeIf { MLCompletionSettings.instance.state.multiLineAllowed } ?: MultilinePolicyType.DISABLED
    return MLCompletionMultiLinePolicies.toPolicy(actualPolicy, this)
  }

  /**
   * Holds values computed once in snapshot(), so later stages do not re-run the multi-line check.
   */
  class Snapshot(
    val multiLine: MultiLineApplicabilityResult,
    val triggerEvent: InlineCompletionEvent,
    val languageKit: CloudCompletionLanguageKit,
    project: Project,
    sessionLogger: MLCompletionSessionEventsReporter,
  ) : MLCompletionRequest.Snapshot(
    project,
    sessionLogger
  )
}
