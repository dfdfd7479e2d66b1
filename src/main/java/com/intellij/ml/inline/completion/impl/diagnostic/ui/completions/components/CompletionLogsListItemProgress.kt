/*
 * Turns a completion log item's state into a status cell in a UI DSL row. It shows a spinning
 * progress icon while in progress, an ignored icon on failure and a green checkmark on success.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.icons.AllIcons
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.AsyncProcessIcon

@Suppress("HardCodedStringLiteral")
internal fun Row.progress(state: MLCompletionLogItem.State): Cell<*> = when(state) {
  MLCompletionLogItem.State.IN_PROGRESS -> cell(AsyncProcessIcon(""))
  MLCompletionLogItem.State.FAILED -> icon(AllIcons.Run.ShowIgnored)
  MLCompletionLogItem.State.SUCCEEDED -> icon(AllIcons.General.GreenCheckmark)
}
