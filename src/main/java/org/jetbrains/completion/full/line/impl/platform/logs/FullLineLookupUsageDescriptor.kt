/*
 * Adds the full line experiment group number to the completion "finished" usage event. The
 * platform asks the descriptor for extra data on each finished lookup. The nested
 * CollectorExtension declares an Int field on that event, and getAdditionalUsageData writes that
 * same field object, so the two must stay in step.
 */
package org.jetbrains.completion.full.line.impl.platform.logs

import com.intellij.codeInsight.lookup.impl.LookupResultDescriptor
import com.intellij.codeInsight.lookup.impl.LookupUsageDescriptor
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.service.fus.collectors.FeatureUsageCollectorExtension
import org.jetbrains.completion.full.line.experiments.FullLineExperimentFetcher

class FullLineLookupUsageDescriptor : LookupUsageDescriptor {
    override fun getExtensionKey(): String = "full_line_lookup"

    override fun getAdditionalUsageData(lookupResultDescriptor: LookupResultDescriptor): List<EventPair<*>> {
        val pairs = mutableListOf<EventPair<*>>()

        // Without a language, an experiment fetcher or an experiment number, the list stays empty
        // and nothing extra is logged.
        val language = lookupResultDescriptor.language
            ?: return pairs
        val experimentNumber = FullLineExperimentFetcher.getInstance()?.getExperimentNumber(language)
            ?: return pairs

        // For experiment number 3, this adds one pair: full_line_experiment_group = 3.
        pairs += CollectorExtension.FULL_LINE_EXPERIMENT_GROUP.with(experimentNumber)
        return pairs
    }

    class CollectorExtension : FeatureUsageCollectorExtension {
        override fun getGroupId(): String = "completion"

        override fun getEventId(): String = "finished"

        override fun getExtensionFields(): List<EventField<*>> = listOf(FULL_LINE_EXPERIMENT_GROUP)

        companion object {
            val FULL_LINE_EXPERIMENT_GROUP = EventFields.Int("full_line_experiment_group")
        }
    }
}
