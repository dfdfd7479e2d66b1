// Stand-in for the IDE's usage-statistics consent: sending is allowed only when -Didea.statistics.send.allowed=true says the user agreed.
package com.intellij.internal.statistic.utils

object StatisticsUploadAssistant {
  @JvmStatic
  fun isSendAllowed(): Boolean = System.getProperty("idea.statistics.send.allowed").toBoolean()
}

/** The plug-in that a logged class comes from: this plug-in's id. */
data class PluginInfo(val id: String?)

/**
 * One fixed id for every class, unlike the IDE, which finds the class's own plug-in.
 */
fun getPluginInfo(clazz: Class<*>): PluginInfo = PluginInfo("com.intellij.ml.llm")
