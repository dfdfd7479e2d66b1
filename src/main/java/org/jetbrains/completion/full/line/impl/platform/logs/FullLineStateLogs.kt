/*
 * Reports one "settings" state event for full line completion each time usage statistics are
 * collected. It records which supported languages have a local model bundled or downloaded, which
 * of those are also enabled in settings, whether a third-party completion conflict exists, and the
 * hardware compatibility state. The four fields are registered on the group when the collector is
 * built. getMetrics reads the current settings and services on every call, so the event always
 * reflects the state at collection time.
 */
package org.jetbrains.completion.full.line.impl.platform.logs

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import org.jetbrains.completion.full.line.impl.hardware.FullLineHardwareInfoService
import org.jetbrains.completion.full.line.impl.local.files.LocalModelsShipmentState
import org.jetbrains.completion.full.line.settings.FullLineSettings

class FullLineStateLogs : ApplicationUsagesCollector() {
    private val GROUP = EventLogGroup("full.line.code.completion.state", 6)

    private val ENABLED_LANGS = EventFields.LanguagesList("enabled_langs")

    private val HAVE_MODEL = EventFields.LanguagesList("have_model")

    private val THIRD_PARTY_CONFLICT = EventFields.Boolean("third_party_conflict")

    private val HARDWARE_COMPATIBILITY_STATE = EventFields.Enum<FullLineHardwareInfoService.CompatibilityState>(
        "hardware_compatible_state"
    )

    private val SETTINGS_STATE = GROUP.registerVarargEvent(
        "settings",
        ENABLED_LANGS,
        HAVE_MODEL,
        THIRD_PARTY_CONFLICT,
        HARDWARE_COMPATIBILITY_STATE,
    )

    override fun getGroup(): EventLogGroup {
        return GROUP
    }

    override fun getMetrics(): Set<MetricEvent> {
        val settings = FullLineSettings.getInstance()
        // Sorting by id keeps the reported list order stable, so the same set of languages always
        // yields the same field value.
        val supportedLanguages = FullLineSettings.availableLanguages
            .sortedBy { it.id }

        // Only languages whose local model is bundled or already downloaded
        val haveModel = supportedLanguages.filter {
            val modelState = LocalModelsShipmentState.getState(it)
            modelState == LocalModelsShipmentState.BUNDLED || modelState == LocalModelsShipmentState.DOWNLOADED
        }

        // This is a subset of haveModel, so a language that is enabled but has no local model is
        // never reported as enabled.
        val enabledAndHaveModel = haveModel.filter { settings.isEnabled(it) }

        val data = mutableListOf<EventPair<*>>()

        // Empty lists are left out instead of being sent as empty values, so an event may carry
        // neither language field.
        if (haveModel.isNotEmpty()) {
            data.add(HAVE_MODEL with haveModel)
        }

        if (enabledAndHaveModel.isNotEmpty()) {
            data.add(ENABLED_LANGS with enabledAndHaveModel)
        }

        // The conflict and hardware fields are added unconditionally, so every event has at least
        // these two pairs.
        data.add(
            THIRD_PARTY_CONFLICT with MLCompletionThirdPartyConflictSupport.getInstance()
                .conflictExists()
        )
        data.add(
            HARDWARE_COMPATIBILITY_STATE with FullLineHardwareInfoService.getInstance()
                .currentCompatibilityState
        )

        // The result always holds exactly one metric, built from a snapshot copy of the collected
        // pairs.
        return setOf(SETTINGS_STATE.metric(data.toList()))
    }
}
