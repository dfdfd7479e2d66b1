// Stand-in for the feedback platform's blocks of a survey: texts, a text area, radio button and check box groups.
package com.intellij.platform.feedback.dialog.uiBlocks

import com.intellij.ui.dsl.builder.Panel

/**
 * Blocks here only lay out rows: their inputs are not bound, so no answers are gathered, and
 * jsonElementName is not read.
 */
interface FeedbackBlock {
  fun addToPanel(panel: Panel)
}

class TopLabelBlock(private val text: String) : FeedbackBlock {
  override fun addToPanel(panel: Panel) {
    panel.row { label(text) }
  }
}

class DescriptionBlock(private val text: String) : FeedbackBlock {
  override fun addToPanel(panel: Panel) {
    panel.row { text(text) }
  }
}

class TextAreaBlock(private val label: String, val jsonElementName: String) : FeedbackBlock {
  override fun addToPanel(panel: Panel) {
    panel.row { label(label) }
    panel.row { textArea() }
  }
}

class RadioButtonItemData(val label: String, val jsonElementName: String)

class RadioButtonGroupBlock(private val title: String, private val items: List<RadioButtonItemData>, val jsonElementName: String) : FeedbackBlock {
  private var answerRequired = false

  /**
   * Only adds an asterisk to the title; no check here that an answer was chosen before sending.
   */
  fun requireAnswer(): RadioButtonGroupBlock = also { answerRequired = true }

  override fun addToPanel(panel: Panel) {
    panel.buttonsGroup(title + if (answerRequired) " *" else "") {
      items.forEach { item -> row { cell(javax.swing.JRadioButton(item.label)) } }
    }
  }
}

class CheckBoxItemData(val label: String, val jsonElementName: String)

class CheckBoxGroupBlock(private val title: String, private val items: List<CheckBoxItemData>, val jsonElementName: String) : FeedbackBlock {
  private var answerRequired = false
  private var otherLabel: String? = null

  fun requireAnswer(): CheckBoxGroupBlock = also { answerRequired = true }

  /** Adds a check box of another answer with a field to name it. */
  fun addOtherTextField(label: String): CheckBoxGroupBlock = also { otherLabel = label }

  override fun addToPanel(panel: Panel) {
    panel.row { label(title + if (answerRequired) " *" else "") }
    items.forEach { item -> panel.row { checkBox(item.label) } }
    otherLabel?.let { panel.row { checkBox(it); textField() } }
  }
}
