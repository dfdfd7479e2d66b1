/*
 * Keeps an insertion-ordered list of welcome features for each project, so that previous and next
 * stepping can wrap around it. Callers clear the list, then add each feature to get its index.
 * Later they pass that index back to step to a neighbouring feature.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt

@Service(Service.Level.PROJECT)
class WelcomeFeaturesOrderedNavigationService {

  private val orderedFeatures = mutableListOf<WelcomeFeatureDescriptor>()

  /**
   * Wraps around: with 3 features, index 0 gives index 2. An out-of-range index, or a list with
   * fewer than two features, gives null.
   */
  fun getPreviousFeature(index: Int): Pair<WelcomeFeatureDescriptor, Int>? =
    if (index in orderedFeatures.indices && orderedFeatures.size >= 2) {
      val i = if (index == 0) {
        orderedFeatures.size - 1
      } else {
        index - 1
      }
      Pair(orderedFeatures[i], i)
    } else {
      null
    }

  fun getNextFeature(index: Int): Pair<WelcomeFeatureDescriptor, Int>? =
    if (index in orderedFeatures.indices && orderedFeatures.size >= 2) {
      // Wraps from the last index back to 0.
      val i = if (index == orderedFeatures.size - 1) {
        0
      } else {
        index + 1
      }
      Pair(orderedFeatures[i], i)
    } else {
      null
    }

  fun addFeature(feature: WelcomeFeatureDescriptor): Int {
    orderedFeatures += feature
    // The returned index is the feature's position in the list, which the previous and next
    // lookups take later.
    return orderedFeatures.size - 1
  }

  fun clearFeatures() {
    orderedFeatures.clear()
  }

  companion object {
    @RequiresEdt
    fun getInstance(project: Project): WelcomeFeaturesOrderedNavigationService {
      ThreadingAssertions.assertEventDispatchThread()
      return project.service<WelcomeFeaturesOrderedNavigationService>()
    }
  }
}
