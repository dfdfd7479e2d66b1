package org.jetbrains.completion.full.line.impl.feedback.ide

import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxItemData

/** A group of check boxes in an order of its own for each survey, so that no answer gains by coming first. */
fun randomCheckBoxGroupBlock(title: String, items: List<CheckBoxItemData>, jsonElementName: String): CheckBoxGroupBlock =
  CheckBoxGroupBlock(title, items.shuffled(), jsonElementName)
