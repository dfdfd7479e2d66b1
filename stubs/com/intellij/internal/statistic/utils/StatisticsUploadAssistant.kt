// Stand-in for the IDE's usage-statistics consent: sending is allowed only when -Didea.statistics.send.allowed=true says the user agreed.
package com.intellij.internal.statistic.utils

object StatisticsUploadAssistant {
  @JvmStatic
  fun isSendAllowed(): Boolean = System.getProperty("idea.statistics.send.allowed").toBoolean()
}
