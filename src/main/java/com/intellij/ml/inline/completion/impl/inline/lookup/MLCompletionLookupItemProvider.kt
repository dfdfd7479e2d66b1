package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.Icon

/**
 * Gives the lookup item of an ML inline provider in the lookup-collision UX mode: the proposal that the provider has
 * cached for the caret, shown as the first lookup item. Registered under the extension point `lookupItemProvider`.
 */
abstract class MLCompletionLookupItemProvider {
  /** The text that the lookup item inserts. */
  data class LookupItem(val completion: String, val provider: MLCompletionLookupItemProvider)

  abstract val icon: Icon

  abstract fun isApplicableInlineProvider(provider: InlineCompletionProvider): Boolean

  abstract fun getCacheService(project: Project): MLInlineCompletionCache

  /** The first line of the proposal cached for the caret of [editor], or null. */
  fun provide(editor: Editor, project: Project): LookupItem? {
    // Building the cache key reads the editor, so it runs in a read action.
    val key = runReadAction { LightweightCacheKey.of(editor) }
    val proposal = getCacheService(project).getAnalyzed(key) ?: return null
    // Only the first line is kept, e.g. "foo(a)\n  bar()" gives "foo(a)". A blank first line, as
    // in "\nbar()", gives null.
    val completion = proposal.suggestion.substringBefore('\n').takeIf { it.isNotBlank() } ?: return null
    return LookupItem(completion, this)
  }

  companion object {
    private val EP_NAME = ExtensionPointName<MLCompletionLookupItemProvider>("com.intellij.ml.inline.completion.lookupItemProvider")

    /**
     * The first registered provider, whatever its inline provider; null when none is registered.
     */
    fun any(): MLCompletionLookupItemProvider? = EP_NAME.extensionList.firstOrNull()

    fun getForInlineProvider(provider: InlineCompletionProvider): MLCompletionLookupItemProvider? =
      EP_NAME.extensionList.firstOrNull { it.isApplicableInlineProvider(provider) }

    /** The item of the first provider that has one for the caret. */
    fun provide(editor: Editor, project: Project): LookupItem? = EP_NAME.extensionList.firstNotNullOfOrNull { it.provide(editor, project) }
  }
}
