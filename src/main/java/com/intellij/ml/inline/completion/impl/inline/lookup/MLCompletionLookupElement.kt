package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionSorter
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageEditorUtil
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The lookup item that shows an ML inline proposal when the completion lookup is open. Its text is the item that the
 * prefix matcher found last.
 */
internal class MLCompletionLookupElement private constructor() : LookupElement() {
  /**
   * Set through the matcher's setItem callback and read while rendering. The volatile write makes
   * the newest item visible to readers on other threads.
   */
  @Volatile
  var item: MLCompletionLookupItemProvider.LookupItem? = null
    private set

  /**
   * The empty string while no item has been matched yet.
   */
  override val lookupString: String get() = item?.completion ?: ""

  override fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = item?.completion
    presentation.icon = item?.provider?.icon
  }

  companion object {
    fun isInstance(item: LookupElement?): Boolean = item is MLCompletionLookupElement

    /** Whether [item] shows a proposal of [provider]. */
    fun isInstanceFor(item: LookupElement?, provider: InlineCompletionProvider): Boolean =
      (item as? MLCompletionLookupElement)?.item?.provider?.isApplicableInlineProvider(provider) == true

    /**
     * The result that adds the ML item to the lookup, and the function that stops forcing its match: until it is called,
     * the item matches any prefix so the lookup keeps it while the other contributors add theirs.
     */
    fun createCompletionResult(prefix: String, editor: Editor, project: Project, sorter: CompletionSorter): Pair<CompletionResult, () -> Unit>? {
      val element = MLCompletionLookupElement()
      // True until the returned function is called. Until then the matcher accepts any prefix.
      val forceMatch = AtomicBoolean(true)
      val matcher = MLCompletionPrefixMatcher(
        prefix, editor, InjectedLanguageEditorUtil.getTopLevelEditor(editor), project,
        forceMatch = { forceMatch.get() },
        setItem = { element.item = it },
      )
      // When wrap gives null there is no result and no stop function either.
      val result = CompletionResult.wrap(element, matcher, sorter) ?: return null
      return result to { forceMatch.set(false) }
    }
  }
}
