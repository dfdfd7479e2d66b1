/*
 * Builds an inline-completion prompt context from PSI elements while keeping it within a token
 * budget. Inserted elements go to a ContextBuilder, which calls back expand; each expansion runs
 * the SqlCollector through an InlineCompletionExpansionBuilder that may place the completion
 * placeholder. An expansion that would exceed maxTokens is rolled back; otherwise its added
 * elements are queued on the processor. getResult then splits the completion file's leaves around
 * the placeholder into before and after text, and turns every other root into an attached snippet.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.ml.llm.privacy.trustedStringBuilders.EMPTY
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.ExpansionBuilderEx
import com.intellij.ml.llm.sql.completion.cloud.context.InlineCompletionLanguageContextCollector.Companion.getLanguageIdDefault
import com.intellij.ml.llm.sql.completion.cloud.context.InlineCompletionLanguageContextCollector.Processor
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.isAncestor
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.TreeTraversal

internal class InlineCompletionContextBuilder(
  tokenizer: Tokenizer,
  val completionElement: PsiElement,
  val completionOffset: Int,
  val completionPlaceholder: PSString,
  val maxTokens: Int,
  val processor: Processor
) {
  private val contextBuilder = ContextBuilder(tokenizer, ::expand)

  /**
   * Once any expansion reports the placeholder, later expansions pass -1 instead of
   * completionOffset.
   */
  private var placeholderAdded = false

  fun insert(e: PsiElement?) {
    contextBuilder.insert(e)
  }

  /**
   * Only ever set to true; after that, every later expand returns at once.
   */
  var contextLimitExceeded: Boolean = false
    private set

  private fun expand(e: PsiElement, elementRange: TextRange, builder: ExpansionBuilderEx) {
    if (contextLimitExceeded) return

    // The mark lets both a failing and an over-budget expansion be undone, so no partial output
    // stays in the builder.
    val mark = builder.mark()
    try {
      expandImpl(e, elementRange, builder)
    }
    catch (t: Throwable) {
      mark.rollbackTo()
      throw t
    }

    // Counts tokens already in the context plus this expansion's, e.g. 900 + 150 > 1000 with
    // maxTokens 1000 rolls back and sets the flag.
    if (contextBuilder.tokenCount + builder.tokenCount > maxTokens) {
      contextLimitExceeded = true
      mark.rollbackTo()
    }
    else {
      builder.addedElements.forEach {
        processor.enqueue(it)
      }
    }
  }

  private fun expandImpl(e: PsiElement, elementRange: TextRange, builder: ExpansionBuilderEx) {
    val wrappedBuilder = InlineCompletionExpansionBuilder(
      builder,
      completionPlaceholder,
      e,
      elementRange,
      if (!placeholderAdded && intersectsCompletionOffset(e, elementRange)) completionOffset else -1
    )

    collector.expandLevel(e, wrappedBuilder, processor)

    wrappedBuilder.finish()

    placeholderAdded = placeholderAdded || wrappedBuilder.placeholderAdded
  }

  /**
   * True when the element encloses the completion element or its range covers the offset.
   */
  private fun intersectsCompletionOffset(element: PsiElement, elementRange: TextRange): Boolean =
    element.isAncestor(completionElement) || elementRange.containsOffset(completionOffset)

  fun getResult(): ContextAndAttachment? {
    val file = completionElement.containingFile
    val attachedRoots = contextBuilder.rootElements.filter { it != file }.toList()

    val placeholder = contextBuilder.traverse()
      .find { it.attributes[PLACEHOLDER] == true }

    // Without a placeholder node there is no completion point, so no result is produced.
    if (placeholder == null) return null

    return ContextAndAttachment(
      asCompletionPointSnippet(file),
      attachedRoots.map {
        asSnippet(it)
      },
      PromptCacheIdentity.create(
        file,
        completionOffset,
        attachedRoots.filterIsInstance<PsiFile>().toList()
      )
    )
  }

  private fun asCompletionPointSnippet(file: PsiFile): CompletionPointSnippet {
    val splitNodes = contextBuilder
      .traverse(file)
      .traverse(TreeTraversal.LEAVES_DFS)
      .split(JBIterable.Split.AROUND) { it.attributes[PLACEHOLDER] == true }

    val beforeAfter = splitNodes.map { nodes ->
      nodes.filter { it.attributes[PLACEHOLDER] != true }.asText().takeIf { it.isNotEmpty() }
    }.toList()

    // Placeholder groups and empty text groups both become null. For example, ["select ", null, "
    // from t"] gives splitter 1.
    var beforeAfterSplitter = beforeAfter.indexOf(null)

    // For [null, null, "x"], the empty leading text is also null, so index 1 is taken instead;
    // before becomes EMPTY and after becomes "x".
    if (beforeAfterSplitter == 0 && beforeAfter.size > 2) {
      // When the first part is empty and more parts follow, the second part is taken as the placeholder
      beforeAfterSplitter = 1
    }

    val (before, after) =
      (beforeAfter.getOrNull(beforeAfterSplitter - 1) ?: EMPTY) to
        (beforeAfter.getOrNull(beforeAfterSplitter + 1) ?: EMPTY)

    return CompletionPointSnippet(
      before,
      after,
      completionPlaceholder,
      file.getLanguageIdDefault(),
      collector.getRootName(file)
    )
  }

  private fun asSnippet(e: PsiElement): Snippet {
    val text = contextBuilder
      .traverse(e)
      .traverse(TreeTraversal.LEAVES_DFS)
      .asText()

    return Snippet(text, e.getLanguageIdDefault(), collector.getRootName(e))
  }

  /**
   * Only leaf nodes contribute text, appended in traversal order.
   */
  private fun JBIterable<ContextBuilder.ContextNode>.asText(): PrivacySafe<CharSequence> =
    DecomposedTextBuilder().apply {
      this@asText.forEach { node ->
        if (node.isLeaf()) {
          appendNodeText(node)
        }
      }
    }
      .build()
      .wholeText()
      .text

  /**
   * The same collector expands levels and names roots for snippets.
   */
  private val collector = SqlCollector()

  fun processCompletionElement() {
    collector.start(completionElement, processor)
  }
}
