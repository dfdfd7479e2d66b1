/*
 * Picks the one experiment that applies to the running IDE and resolves the user's group in it.
 * findPreferableExperiment filters the candidates by environment checks and by version target.
 * getExperimentInfo then maps the event-log bucket through the chosen experiment's bucketMapping,
 * unless a registry override names a group that the mapping contains. The manager holds no state
 * and is obtained as an application service.
 */
package com.intellij.ml.inline.completion.experiment.extendable

import com.intellij.internal.statistic.eventLog.EventLogConfiguration
import com.intellij.internal.statistic.utils.StatisticsUploadAssistant
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Service
class ExperimentStatusManager {
  /**
   * singleOrNull returns null when none or several experiments pass, so two matching experiments
   * cancel each other.
   */
  fun findPreferableExperiment(experiments: List<ProcessedExperimentData>): ProcessedExperimentData? {
    return experiments.filter {
      val app = ApplicationManager.getApplication()
      // These checks don't depend on the experiment, so any one of them rejects every candidate.
      if (app.isUnitTestMode || isDisabledByEvaluation || !StatisticsUploadAssistant.isSendAllowed() || ABDisabler.isABDisabled()) {
        return@filter false
      }
      if (it.isEAP) {
        app.isEAP
      }
      else if (it.targetVersion.isNotEmpty()) {
        // This is a plain prefix match: major "5" and minor "12" give "5.12", which matches target
        // "5.1" as well as "5.12".
        ApplicationInfo.getInstance().let { "${it.majorVersion}.${it.minorVersion}" }.startsWith(it.targetVersion)
      }
      else {
        false
      }
    }.singleOrNull()
  }

  fun getExperimentInfo(experiment: ProcessedExperimentData): ExperimentInfo {
    val overrideGroup = overriddenExperimentGroup()
    // The override is used only if some bucket in this experiment maps to that group.
    return if (overrideGroup != null && overrideGroup in experiment.bucketMapping) {
      ExperimentInfo(overrideGroup)
    }
    else {
      // Otherwise the group is whatever this experiment assigns to the user's event-log bucket.
      ExperimentInfo(EventLogConfiguration.getInstance().bucket.let { experiment.bucketMapping[it] })
    }
  }

  /**
   * Returns the experiment group (bucket) set manually through the registry, if any.
   */
  fun overriddenExperimentGroup(): Int? {
    val experimentGroupRegistry = Registry.get("ml.completion.experiment.group.number")
    if (!experimentGroupRegistry.isChangedFromDefault || experimentGroupRegistry.isChangedSinceAppStart) {
      return null // either the registry value is the default one or it was changed only during this session
    }
    thisLogger().info("Overriding experiment group: ${experimentGroupRegistry.asInteger()}")
    return experimentGroupRegistry.asInteger()
  }

  companion object {
    fun getInstance(): ExperimentStatusManager = service()
  }
}
