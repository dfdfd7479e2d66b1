/*
 * Fits the parts of a fill-in-the-middle completion request into one token budget held in
 * `available`. Each `with*` call spends from that shared budget in the order it is called, so the
 * parts added first get tokens first. File paths and the prefix keep the lines at their end, while
 * the suffix and context item contents keep the lines at their start. A part that cannot fit even
 * one line becomes empty, or its context item is dropped. `buildRaw` returns whatever was kept.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.llm.completion.cloud.privacy.PString

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile

class CompletionFimTrimmer(
  var available: Int,
  val contextItemsLimit: Int,
  val tokenizer: CloudCompletionTokenizer,
) {
  data class TrimmedFimData(
    val prefix: PStringEx,
    val suffix: PStringEx,
    val filePath: PStringEx,
    val items: List<ContextItem>,
  )

  /**
   * Holds the amount spent by the most recent `decreaseAllowance`, so that a rollback undoes only
   * that single step.
   */
  private var lastChange = 0

  private var filePath: PStringEx = PString.EMPTY
  private var prefix: PStringEx = PString.EMPTY
  private var suffix: PStringEx = PString.EMPTY
  private var items: List<ContextItem> = emptyList()

  private fun decreaseAllowance(change: Int) {
    available -= change
    lastChange = change
  }

  private fun rollbackLastAllowanceChange() {
    available += lastChange
  }

  /**
   * Counts tokens line by line from the chosen end and stops at the first line that would go over
   * budget. For example, with a budget of 5 and lines costing 2, 2 and 3 from the end, it keeps
   * two lines and spends 4. It returns null, and spends nothing, when the budget is zero or the
   * first line alone does not fit.
   */
  private fun decreaseAllowanceOrNullIfExceeded(data: String, trimFromStart: Boolean = false): String? {
    if (available == 0) return null
    var spent = 0
    var offset = if (trimFromStart) 0 else data.length
    val dataLines = if (trimFromStart) data.lineSequence() else data.lines().asReversed().asSequence()
    for (line in dataLines) {
      val tokens = tokenizer.count(line)
      if (spent + tokens > available) break
      // The added or removed 1 accounts for the newline between lines, and the substring call
      // clamps `offset` back into range.
      offset = if (trimFromStart) offset + line.length + 1 else offset - line.length - 1
      spent += tokens
    }
    if (spent == 0) return null // line is too large, we cannot append it
    decreaseAllowance(spent)
    return if (trimFromStart) data.substring(0, offset.coerceAtMost(data.length))
    else data.substring(offset.coerceAtLeast(0), data.length)
  }

  private fun decreaseAllowanceOrNullIfExceeded(data: PStringEx, trimFromStart: Boolean = false): PStringEx? {
    if (available == 0) return null
    var spent = 0
    var offset = if (trimFromStart) 0 else data.string.length
    val dataLines = if (trimFromStart) data.string.lineSequence() else data.string.lines().asReversed().asSequence()
    for (line in dataLines.map { PString(it) }) {
      val tokens = tokenizer.count(line.string)
      if (spent + tokens > available) break
      offset = if (trimFromStart) offset + line.string.length + 1 else offset - line.string.length - 1
      spent += tokens
    }
    if (spent == 0) return null // line is too large, we cannot append it
    decreaseAllowance(spent)
    return PString(
      if (trimFromStart) data.string.substring(0, (offset - 1).coerceAtMost(data.string.length))
      else data.string.substring((offset + 1).coerceAtLeast(0), data.string.length)
    )
  }

  fun withFilePath(filePath: () -> PStringEx): CompletionFimTrimmer {
    val actualFilePath = filePath()
    this.filePath = decreaseAllowanceOrNullIfExceeded(actualFilePath) ?: PString.EMPTY
    return this
  }

  fun withPrefix(prefix: () -> PStringEx): CompletionFimTrimmer {
    val actualPrefix = prefix()
    this.prefix = decreaseAllowanceOrNullIfExceeded(actualPrefix) ?: PString.EMPTY
    return this
  }

  fun withSuffix(suffix: () -> PStringEx): CompletionFimTrimmer {
    val actualSuffix = suffix()
    this.suffix = decreaseAllowanceOrNullIfExceeded(actualSuffix, trimFromStart = true) ?: PString.EMPTY
    return this
  }

  suspend fun withFileContext(fileContext: suspend () -> FileCollector.FileContext): CompletionFimTrimmer {
    val fileContext = fileContext()
    withPrefix { fileContext.prefix }
    withSuffix { fileContext.suffix }
    return this
  }

  /**
   * If the content does not fit, only the file path's spend is refunded, because the failed call
   * did not change `lastChange`.
   */
  private fun addContextItem(item: ContextItem): ContextItem? {
    val filePath = decreaseAllowanceOrNullIfExceeded(item.filepath) ?: return null
    val content = decreaseAllowanceOrNullIfExceeded(item.content, trimFromStart = true)
    if (content == null) {
      rollbackLastAllowanceChange()
      return null
    }
    return item.copy(filepath = filePath, content = content)
  }

  suspend fun withContextItems(items: suspend () -> Flow<ContextItem>): CompletionFimTrimmer {
    // Once `contextItemsLimit` items are taken, `take` stops the upstream, so items past the limit
    // are never charged. The first item that does not fit ends collection even if later, smaller
    // items would fit.
    if (contextItemsLimit == 0) return this
    this.items = items().transformWhile { item ->
        val trimmedItem = addContextItem(item) ?: return@transformWhile false
        emit(trimmedItem)
        true
      }.take(contextItemsLimit)
      .toList()
    return this
  }

  fun buildRaw(): TrimmedFimData = TrimmedFimData(prefix, suffix, filePath, items)
}
