// Stand-in for the IDE's tracker of used features (for productivity hints): it counts them.
package com.intellij.featureStatistics

class FeatureUsageTracker private constructor() {
  val usages: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()

  fun triggerFeatureUsed(featureId: String) {
    usages.merge(featureId, 1, Int::plus)
  }

  companion object {
    private val instance = FeatureUsageTracker()
    @JvmStatic fun getInstance(): FeatureUsageTracker = instance
  }
}
