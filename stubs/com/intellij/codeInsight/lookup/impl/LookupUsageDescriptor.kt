// Stand-in for the IDE's code completion popup statistics: extra data a plug-in adds to the finished-popup event.
package com.intellij.codeInsight.lookup.impl

import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.lang.Language

interface LookupResultDescriptor {
  val language: Language?
}

interface LookupUsageDescriptor {
  fun getExtensionKey(): String
  fun getAdditionalUsageData(lookupResultDescriptor: LookupResultDescriptor): List<EventPair<*>>
}
