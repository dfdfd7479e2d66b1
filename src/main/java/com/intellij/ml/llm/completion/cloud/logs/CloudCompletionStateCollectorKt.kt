/*
 * Declares the "llm.completion.state" event log group at version 4, the fields it logs, and the
 * vararg "settings" event that the state collector fills with values.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.BooleanEventField
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionPolicy

internal val Group = EventLogGroup("llm.completion.state", 4)
internal val Conflicts = EventFields.Boolean("conflicts_exist")
internal val Indicator = EventFields.Boolean("indicator_enabled")
internal val Policy = EventFields.Enum<CloudCompletionPolicy>("policy")
internal val Universal: BooleanEventField = EventFields.Boolean("universal_enabled")
internal val UxMode: EnumEventField<MLCompletionUxMode> = EventFields.Enum("ux_mode")
/**
 * The string "look-ine_autoselected" is the key stored in the logged data, so editing it changes
 * what key is recorded.
 */
internal val LookineAutoselected: BooleanEventField = EventFields.Boolean("look-ine_autoselected")
internal val EnabledLangs = EventFields.LanguagesList("enabled_langs")
/**
 * Registers the "settings" event with eight fields, and getMetricsAsyncSingle supplies a value for
 * every one of them.
 */
internal val State: VarargEventId = Group.registerVarargEvent(
  "settings",
  EventFields.Enabled,
  Conflicts,
  Indicator,
  Policy,
  Universal,
  UxMode,
  LookineAutoselected,
  EnabledLangs
)
