/*
 * Reports the cloud completion settings as a single application-level usage statistics event.
 * getMetricsAsync wraps the one event built by getMetricsAsyncSingle. That method reads the
 * third-party conflict support, the inline completion settings state and the cloud completion
 * settings state, and builds the list of enabled languages. It then fills the fields declared for
 * the "settings" event in the companion declarations file.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl

class CloudCompletionStateCollector : ApplicationUsagesCollector() {
  override fun getGroup(): EventLogGroup = Group

  override suspend fun getMetricsAsync(): Set<MetricEvent> {
    return setOf(getMetricsAsyncSingle())
  }

  fun getMetricsAsyncSingle(): MetricEvent {
    val thirdPartyConflictSupport = MLCompletionThirdPartyConflictSupport.getInstance()
    val settingsState = MLCompletionSettings.getInstance().state
    val mlcLogSettings = CloudCompletionSettings.getInstance().state

    // A language is kept only if it is not experimental, is shown in settings, has a display name
    // that can be read without throwing, and is enabled. Sorting by display name keeps the logged
    // list in a stable order.
    val enabledLanguages = CloudCompletionLanguageKit.all()
      .filter { !it.isExperimental }
      .filter { !it.hideInSettings }
      .filter { kotlin.runCatching { it.displayName }.getOrNull() != null }
      .filter { it.languageSettings.isEnabled() }
      .sortedBy { it.displayName }
      .map { it.languageSettings.language }

    // Each value is paired with one of the eight fields registered on State, in the same order as
    // the registration.
    return State.metric(
      EventFields.Enabled.with(CloudCompletionSettingsImpl.isInlineCompletionEnabled),
      Conflicts.with(thirdPartyConflictSupport.conflictExists()),
      Indicator.with(mlcLogSettings.completionIndicator),
      Policy.with(mlcLogSettings.policy),
      Universal.with(CloudCompletionSettingsImpl.isCompletionFallbackEnabled),
      UxMode.with(settingsState.uxMode),
      LookineAutoselected.with(settingsState.autoselectLookupItem),
      EnabledLangs.with(enabledLanguages)
    )
  }
}
