package com.intellij.jupyter.py.pro.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/** Statistics of "show as image": the type of the shown object and where the action was called. */
internal object ShowAsImageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("jupyter.show.as.image", 1)
  /**
   * Accepts dotted names such as "numpy.ndarray", the form defineObjectType produces.
   */
  private val TYPE = EventFields.StringValidatedByInlineRegexp("type", "^[\\w.]+$")
  /**
   * One word of letters, digits or underscores.
   */
  private val PLACE = EventFields.StringValidatedByInlineRegexp("place", "^\\w+$")
  private val invoked = GROUP.registerVarargEvent("show.as.image.invoked", TYPE, PLACE)

  override fun getGroup(): EventLogGroup = GROUP

  fun logShowAsImageInvoked(type: String, place: String) = invoked.log(TYPE.with(type), PLACE.with(place))
}
