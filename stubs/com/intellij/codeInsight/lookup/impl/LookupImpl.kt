// Stand-in for the IDE's lookup implementation: items, the selected one, prefix matching and presentation customizers.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.completion.LookupElementListPresenter
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import javax.swing.Icon

class LookupImpl(
  override val project: Project,
  override val editor: Editor,
  items: List<LookupElement>,
  override val isCompletion: Boolean,
) : Lookup, LookupElementListPresenter {
  private val elements = items.toMutableList()
  private val listeners = mutableListOf<LookupListener>()
  private val customizers = mutableListOf<LookupCellRenderer.ItemPresentationCustomizer>()
  private val matchers = mutableMapOf<LookupElement, PrefixMatcher>()

  override val items: List<LookupElement> get() = elements
  override var currentItem: LookupElement? = items.firstOrNull()
    set(value) {
      field = value
      listeners.forEach { it.currentItemChanged(LookupEvent(this, value)) }
    }
  override var additionalPrefix: String = ""

  fun addItem(item: LookupElement, matcher: PrefixMatcher) {
    elements += item
    matchers[item] = matcher
    if (currentItem == null) currentItem = item
  }

  /**
   * An item with no matcher gets an empty plain matcher here; the IDE's LookupImpl throws an
   * AssertionError instead.
   */
  fun itemMatcher(item: LookupElement): PrefixMatcher = matchers[item] ?: PrefixMatcher.Plain("")

  override fun addLookupListener(listener: LookupListener) { listeners += listener }

  fun addPresentationCustomizer(customizer: LookupCellRenderer.ItemPresentationCustomizer) { customizers += customizer }

  /** How an item is shown, after the customizers. */
  fun presentationOf(item: LookupElement): LookupElementPresentation =
    customizers.fold(LookupElementPresentation().also { item.renderElement(it) }) { p, c -> c.customizePresentation(item, p) }

  /** Selects the current item: the listeners are told, then the lookup closes. */
  fun finishLookup() {
    // This only tells the listeners: unlike the IDE's LookupImpl, no text is inserted and the
    // lookup stays shown.
    val event = LookupEvent(this, currentItem)
    listeners.forEach { it.itemSelected(event) }
  }
}

object LookupCellRenderer {
  interface ItemPresentationCustomizer {
    fun customizePresentation(item: LookupElement, presentation: LookupElementPresentation): LookupElementPresentation
    fun customizeEmptyIcon(emptyIcon: Icon): Icon = emptyIcon
  }
}
