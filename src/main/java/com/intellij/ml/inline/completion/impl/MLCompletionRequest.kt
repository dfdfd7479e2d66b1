package com.intellij.ml.inline.completion.impl

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultiLinePolicies
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultiLinePolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.openapi.project.Project

/**
 * One completion request of an ML provider: its parameters, the language kit that serves them and the session's
 * event reporter.
 */
abstract class MLCompletionRequest(val parameters: MLCompletionParameters) {
  abstract val languageKit: MLCompletionLanguageKit

  /**
   * Created on first use, so a request that never logs never builds a reporter; subclasses may
   * supply their own.
   */
  open val sessionLogger: MLCompletionSessionEventsReporter by lazy { MLCompletionSessionEventsReporter.create(parameters.inlineRequest) }

  /**
   * Maps the policy type to a policy bound to this request; subclasses may override it.
   */
  open fun multiLinePolicy(type: MultilinePolicyType): MLCompletionMultiLinePolicy = MLCompletionMultiLinePolicies.toPolicy(type, this)

  /** What an execution task keeps of the request. */
  open class Snapshot(val project: Project, val sessionLogger: MLCompletionSessionEventsReporter)
}
