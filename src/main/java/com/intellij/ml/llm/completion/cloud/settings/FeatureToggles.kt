/*
 * Reads cloud completion switches, mostly from registry keys, each time a property is accessed, so
 * no value is cached. textCompletionEnabled gates most of the text-related toggles.
 * completionInCommentsEnabled falls back to the user's stored CloudCompletionSettings when its
 * registry key does not hold a strict boolean.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.llm.completion.impl.CloudCompletionAuthImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize

import org.jetbrains.annotations.ApiStatus

/**
 * Holds some switches that control behavior of Cloud Completion.
 */
@ApiStatus.Internal
object FeatureToggles {

  /**
   * String.toBoolean gives true only for "true" in any letter case; every other value reads as
   * false.
   */
  val textCompletionEnabled: Boolean
    get() = Registry.get("completion.cloud.enableTextCompletion").asString().toBoolean()

  val completionInCommentsEnabled: Boolean
    get() {
      val allowInComments: Boolean? = Registry.get("completion.cloud.allowInComments").asString().toBooleanStrictOrNull()
      // toBooleanStrictOrNull returns null for anything other than exactly true or false, and in
      // that case control moves on to the stored user setting below.
      if (allowInComments != null) {
        // A registry override still requires text completion to be enabled
        return allowInComments && textCompletionEnabled
      }

      return CloudCompletionSettings.getInstance().state.textCompletion && textCompletionEnabled
    }

  val useGrazieForTextCompletionInText: Boolean
    get() = Registry.get("completion.cloud.useGrazieForTextCompletionInText").asString().toBoolean()

  val completionInTextFileEnabled: Boolean
    get() = Registry.get("completion.cloud.enableCompletionInTextFile").asString().toBoolean() && textCompletionEnabled

  val forcedCompletionModel: String?
    get() = Registry.get("completion.cloud.forceModelSelection").asString().nullize()

  val serverControlModelOverrideUsage: Boolean?
    get() = Registry.get("completion.cloud.use.server.control").asString().toBooleanStrictOrNull()

  val forcedMultiLinePolicy: MultilinePolicyType?
    get() {
      // The selected option takes precedence over the raw value
      val keys = Registry.get("completion.cloud.forceMultiLinePolicy").let { listOf(it.selectedOption?.nullize(), it.asString().nullize()) }

      // Candidates are tried in order, with empty ones already dropped; a name that matches no
      // entry exactly falls through to the next candidate, and null means the language kit policy
      // applies.
      return keys.filterNotNull().firstNotNullOfOrNull { policyName ->
        MultilinePolicyType.entries.firstOrNull { it.name == policyName }
      }
    }

  val isStaging: Boolean
    get() = CloudCompletionAuthImpl.isStaging()

  /**
   * Requires the registry key, text completion and a nightly or unit-test build all at once.
   */
  val completeCommitMessages: Boolean
    get() = Registry.`is`("completion.cloud.enableCompletionInCommitMessage", false) &&
            textCompletionEnabled && NightlySupport.isNightlyOrUnitTest()
}
