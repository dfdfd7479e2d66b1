/*
 * Records a back-stack of visited welcome entries for each project; each entry is either a feature
 * or the discover-all view. Back-to-back duplicates are not pushed again. Popping drops the
 * current entry and reports the one beneath it, where null means either discover-all or an empty
 * stack.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt

@Service(Service.Level.PROJECT)
class WelcomeNavigationHistoryService {

  private val history: MutableList<HistoryItem> = mutableListOf()

  val size: Int get() = history.size

  fun clear() {
    history.clear()
  }

  fun push(featureDescriptor: WelcomeFeatureDescriptor?) {
    if (featureDescriptor == null) {
      pushDiscoverAll()
    } else {
      val lastItem = history.lastOrNull()
      // Compares by identity, so the same descriptor pushed twice in a row is stored only once.
      if (lastItem !is FeatureHistoryItem || lastItem.featureDescriptor !== featureDescriptor) {
        history += FeatureHistoryItem(featureDescriptor)
      }
    }
  }

  fun popPrevious(): WelcomeFeatureDescriptor? {
    // The last entry is the current screen, so it is dropped before the target is read; with one
    // or no entries the result is null.
    history.removeLastOrNull()
    return when (val item = history.lastOrNull() ?: return null) {
      is FeatureHistoryItem -> item.featureDescriptor
      DiscoverAllHistoryItem -> null
    }
  }

  private fun pushDiscoverAll() {
    val lastItem = history.lastOrNull()
    if (lastItem !is DiscoverAllHistoryItem) {
      history += DiscoverAllHistoryItem
    }
  }

  private sealed interface HistoryItem

  private class FeatureHistoryItem(val featureDescriptor: WelcomeFeatureDescriptor) : HistoryItem

  private object DiscoverAllHistoryItem : HistoryItem


  companion object {
    @RequiresEdt
    fun getInstance(project: Project): WelcomeNavigationHistoryService {
      ThreadingAssertions.assertEventDispatchThread()
      return project.service<WelcomeNavigationHistoryService>()
    }
  }
}
