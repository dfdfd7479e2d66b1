/*
 * Adds a presentation customizer to each newly activated lookup that is a LookupImpl. For ML
 * completion elements, the renderer's presentation is thrown away and the item renders itself into
 * a fresh one. Other items keep the presentation they were given.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupCellRenderer
import com.intellij.codeInsight.lookup.impl.LookupImpl

import javax.swing.Icon

internal class MLCompletionLookupManagerSyncListener : LookupManagerListener {
  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    if (newLookup is LookupImpl) {
      // A new customizer is added on every activation, and the old lookup is ignored.
      newLookup.addPresentationCustomizer(MLCompletionLookupItemUpdater())
    }
  }

  private class MLCompletionLookupItemUpdater : LookupCellRenderer.ItemPresentationCustomizer {
    override fun customizePresentation(item: LookupElement, presentation: LookupElementPresentation): LookupElementPresentation {
      return if (MLCompletionLookupElement.isInstance(item)) {
        val customized = LookupElementPresentation()
        item.renderElement(customized)
        customized
      } else presentation
    }

    override fun customizeEmptyIcon(emptyIcon: Icon): Icon {
      val provider = MLCompletionLookupItemProvider.any()
      // When no provider is available, the empty-icon placeholder is left unchanged.
      return provider?.icon ?: emptyIcon
    }
  }
}
