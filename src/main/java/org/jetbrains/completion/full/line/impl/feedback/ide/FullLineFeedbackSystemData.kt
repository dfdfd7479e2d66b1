package org.jetbrains.completion.full.line.impl.feedback.ide

import com.intellij.platform.feedback.dialog.CommonFeedbackSystemData
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import org.jetbrains.completion.full.line.FullLinePluginInfo

/**
 * What a full line survey report tells besides the common system data: the plug-in's version and what the survey's
 * trigger knew of the user (accepted suggestions, language, experiment group, sessions before the survey, its score
 * threshold). The trigger is not in this build, so those are unknown.
 */
data class FullLineFeedbackSystemData(
  val flccPluginVersion: String?,
  val acceptedCount: Int?,
  val language: String?,
  val group: Int?,
  val sessionsToNotify: Int?,
  val coefficientThreshold: Double?,
  val systemInfo: CommonFeedbackSystemData,
) : SystemDataJsonSerializable {
  companion object {
    /**
     * The version is null when the plug-in is not loaded. The trigger's fields stay null, and the
     * common data is read at this moment.
     */
    fun getCurrentData(): FullLineFeedbackSystemData =
      FullLineFeedbackSystemData(FullLinePluginInfo.get()?.version, null, null, null, null, null, CommonFeedbackSystemData.getCurrentData())
  }
}
