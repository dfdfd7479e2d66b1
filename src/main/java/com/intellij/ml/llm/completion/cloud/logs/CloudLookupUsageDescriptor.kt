/*
 * Extends the "finished" event of the "completion" group with the cloud experiment group number,
 * under the extension key "cloud_lookup". getAdditionalUsageData looks up the experiment number
 * for the language of the finished lookup. CollectorExtension declares the matching int field on
 * that event. Both sides use the same CLOUD_EXPERIMENT_GROUP instance.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.codeInsight.lookup.impl.LookupResultDescriptor
import com.intellij.codeInsight.lookup.impl.LookupUsageDescriptor
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.IntEventField
import com.intellij.internal.statistic.service.fus.collectors.FeatureUsageCollectorExtension
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher

class CloudLookupUsageDescriptor : LookupUsageDescriptor {
  override fun getExtensionKey(): String {
    return "cloud_lookup"
  }

  /**
   * Returns an empty list when the lookup has no language, when the fetcher instance is null, or
   * when it returns no experiment number. In those cases the field is left out rather than logged
   * with a default value.
   */
  override fun getAdditionalUsageData(lookupResultDescriptor: LookupResultDescriptor): List<EventPair<*>> {
    return buildList {
      val language = lookupResultDescriptor.language
      val experimentGroup = language?.let { AIAExperimentFetcher.getInstance()?.getExperimentNumber(it) }
      if (experimentGroup != null) {
        add(CollectorExtension.CLOUD_EXPERIMENT_GROUP.with(experimentGroup))
      }
    }
  }

  class CollectorExtension : FeatureUsageCollectorExtension {
    override fun getGroupId(): String {
      return "completion"
    }

    override fun getEventId(): String {
      return "finished"
    }

    /**
     * This list has to contain every field that getAdditionalUsageData adds to the "finished"
     * event.
     */
    override fun getExtensionFields(): List<EventField<*>> {
      return listOf(CLOUD_EXPERIMENT_GROUP)
    }

    companion object {
      val CLOUD_EXPERIMENT_GROUP: IntEventField = EventFields.Int("cloud_experiment_group")
    }
  }
}
