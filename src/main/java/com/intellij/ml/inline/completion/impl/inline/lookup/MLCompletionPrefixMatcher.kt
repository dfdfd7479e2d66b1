/*
 * A prefix matcher whose answer ignores the candidate name and depends on whether an ML lookup
 * item can be produced now. On every path except the forced one, the produced item or null is
 * passed to setItem, so callers read the item through that callback. The item's completion is
 * prefixed with the lookup's full typed prefix before it is handed out.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.completion.LookupElementListPresenter
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider
import com.intellij.ml.inline.completion.impl.inline.lookup.MLCompletionLookupItemProvider.LookupItem
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

internal class MLCompletionPrefixMatcher(
  prefix: String,
  private val editor: Editor,
  private val topLevelEditor: Editor,
  private val project: Project,
  private val forceMatch: () -> Boolean,
  private val setItem: (LookupItem?) -> Unit,
) : PrefixMatcher(prefix) {
  /**
   * All collaborators, including both callbacks, are reused so clones report to the same setItem.
   */
  override fun cloneWithPrefix(prefix: String): PrefixMatcher = MLCompletionPrefixMatcher(
    prefix, editor, topLevelEditor, project, forceMatch, setItem
  )

  override fun prefixMatches(name: String): Boolean {
    // A forced match returns before setItem is called, so the last reported item is left as it
    // was.
    if (forceMatch()) {
      return true
    }

    val inlineSession = InlineCompletionSession.getOrNull(topLevelEditor)
    if (inlineSession != null) {
      val provider = inlineSession.provider
      // A session from another provider suppresses the ML item entirely.
      if (provider !is MLInlineCompletionProvider) {
        setItem(null)
        return false
      }

      // The session-specific provider is used only while the session shows elements; otherwise
      // control falls through to the generic provider below.
      if (inlineSession.context.state.elements.isNotEmpty()) {
        val item = getLookupItem(inlineSession)
        setItem(item)
        return item != null
      }
    }
    
    val item = MLCompletionLookupItemProvider.provide(topLevelEditor, project)
      ?.withCompletion { getLookupPrefix() + it }
    
    setItem(item)
    return item != null
  }

  /**
   * Appends the active lookup's additionalPrefix, for example prefix "pri" plus additionalPrefix
   * "n" gives "prin", and completion "tln" becomes "println".
   */
  private fun getLookupPrefix() = (LookupManager.getActiveLookup(editor) as? LookupElementListPresenter)
                                    ?.let { prefix + it.additionalPrefix } ?: prefix
  
  private fun getLookupItem(inlineSession: InlineCompletionSession): LookupItem? {
    return MLCompletionLookupItemProvider
      .getForInlineProvider(inlineSession.provider)
      ?.provide(topLevelEditor, inlineSession.request.file.project)
      ?.withCompletion { getLookupPrefix() + it }
  }

  private fun LookupItem.withCompletion(transform: (String) -> String) = copy(
    completion = transform(this.completion)
  )
}
