// Stand-in for the IDE's code completion API: contributors, parameters, result sets, prefix matchers and sorters.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.function.Consumer

abstract class CompletionContributor {
  /**
   * Does nothing here; in the IDE it runs the providers registered with extend().
   */
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}
}

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val editor: Editor, val offset: Int)

/** Matches lookup items against the typed prefix. */
abstract class PrefixMatcher(val prefix: String) {
  abstract fun prefixMatches(name: String): Boolean
  abstract fun cloneWithPrefix(prefix: String): PrefixMatcher
  open fun prefixMatches(element: LookupElement): Boolean = prefixMatches(element.lookupString)

  class Plain(prefix: String) : PrefixMatcher(prefix) {
    override fun prefixMatches(name: String): Boolean = name.startsWith(prefix)
    override fun cloneWithPrefix(prefix: String): PrefixMatcher = Plain(prefix)
  }
}

class CompletionSorter private constructor() {
  companion object {
    @JvmStatic fun emptySorter(): CompletionSorter = CompletionSorter()
  }
}

/** An item with the matcher and sorter it is shown with. */
class CompletionResult private constructor(val lookupElement: LookupElement, val prefixMatcher: PrefixMatcher, val sorter: CompletionSorter) {
  companion object {
    @JvmStatic fun wrap(element: LookupElement, matcher: PrefixMatcher, sorter: CompletionSorter): CompletionResult? =
      if (matcher.prefixMatches(element)) CompletionResult(element, matcher, sorter) else null
  }
}

/** Collects the results of the contributors that run after the current one. */
abstract class CompletionResultSet(val prefixMatcher: PrefixMatcher) {
  abstract fun passResult(result: CompletionResult)
  abstract fun runRemainingContributors(parameters: CompletionParameters, consumer: Consumer<CompletionResult>)
}

interface LookupElementListPresenter {
  val additionalPrefix: String
}
