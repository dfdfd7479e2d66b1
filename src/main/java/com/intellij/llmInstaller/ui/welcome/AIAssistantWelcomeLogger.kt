/*
 * Records usage statistics for the AI Assistant welcome guide through the platform's counter event
 * log. A single event group registers three events: guide opened, feature description opened and
 * close clicked. Each public log function turns its arguments into the field values of one of
 * these events. Every event carries the location class, and a feature is always logged as the
 * runtime class of its descriptor, never as the descriptor itself.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.ClassEventField
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.eventLog.events.IntEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor

object AIAssistantWelcomeLogger : CounterUsagesCollector() {
  /**
   * The group id matches the registry key that gates the welcome guide, and the version number is
   * sent along with its events.
   */
  private val GROUP: EventLogGroup = EventLogGroup("llm.welcome.guide", 3)
  private val LOCATION: ClassEventField = EventFields.Class("location")
  private val INDEX: IntEventField = EventFields.Int("index")
  private val FEATURE: ClassEventField = EventFields.Class("feature")
  private val NAVIGATION_TYPE: EnumEventField<NavigationType> = EventFields.Enum<NavigationType>("navigation_type")

  private val welcomeGuideOpened: EventId1<Class<*>?> = GROUP.registerEvent("welcome.guide.opened", LOCATION)
  /**
   * This is a vararg event, so values are passed as field-value pairs built with with() rather
   * than by position.
   */
  private val featureDescriptionOpened: VarargEventId = GROUP.registerVarargEvent("feature.description.opened", LOCATION, FEATURE, INDEX, NAVIGATION_TYPE)
  private val closeButtonClicked: EventId2<Class<*>?, Class<*>?> = GROUP.registerEvent("close.clicked", FEATURE, LOCATION)

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  fun logWelcomeGuideOpened(location: Class<*>?) {
    welcomeGuideOpened.log(location)
  }

  fun logFeatureDescriptionOpened(location: Class<*>?, featureDescriptor: WelcomeFeatureDescriptor, index: Int, navigationType: NavigationType) {
    featureDescriptionOpened.log(
      LOCATION.with(location),
      FEATURE.with(featureDescriptor.javaClass),
      INDEX.with(index),
      NAVIGATION_TYPE.with(navigationType)
    )
  }

  fun logCloseClicked(location: Class<*>?, featureDescriptor: WelcomeFeatureDescriptor?) {
    // Arguments follow the registration order, feature before location, and a null descriptor logs
    // a null feature class.
    closeButtonClicked.log(featureDescriptor?.javaClass, location)
  }
}
