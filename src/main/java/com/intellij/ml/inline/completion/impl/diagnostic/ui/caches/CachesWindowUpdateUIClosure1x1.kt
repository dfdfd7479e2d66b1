package com.intellij.ml.inline.completion.impl.diagnostic.ui.caches

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import javax.swing.JPanel

/**
 * Puts the components of a cache refresh into the caches window, in place of those of the previous refresh, whose
 * disposable is released.
 */
internal class CachesWindowUpdateUIClosure1x1(
  private val window: CachesWindow,
  private val newDisposable: Disposable,
  private val rawComponents: List<JPanel>,
  private val analyzedComponents: List<JPanel>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Releases the items of the previous refresh, then keeps the new disposable so the next
    // refresh can release it.
    Disposer.dispose(window.itemsDisposable)
    window.itemsDisposable = newDisposable
    window.rawCachePanel.removeAll()
    rawComponents.forEach { window.rawCachePanel.add(it) }
    window.analyzedCachePanel.removeAll()
    analyzedComponents.forEach { window.analyzedCachePanel.add(it) }
    // Both panels had children removed and added, so they must be laid out and painted again.
    listOf(window.rawCachePanel, window.analyzedCachePanel).forEach { it.revalidate(); it.repaint() }
  }
}
