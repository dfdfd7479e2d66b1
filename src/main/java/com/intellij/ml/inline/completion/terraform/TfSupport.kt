package com.intellij.ml.inline.completion.terraform

import com.intellij.ml.inline.completion.css.utils.isOnEmptyLine
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

/**
 * Terraform (HCL) brackets and its one quote, `"`.
 */
class TfEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  /**
   * `"` is the only quote, so a `'` in a suggestion is not treated as one.
   */
  override val definition: MLCompletionEnclosuresDefinition =
    MLCompletionEnclosuresDefinition(openToClose = mapOf('(' to ')', '[' to ']', '{' to '}'), quotes = setOf('"'))
}

/**
 * Terraform string literals, with the platform's comment detection.
 */
class TfStringLiteralSupporter : MLCompletionStringLiteralSupporter()

/**
 * In Terraform a suggestion of several lines (attributes or blocks) fits on a line of its own.
 */
class TfMultilineSupporter : MLCompletionMultilineSupporter {
  /**
   * The element is not read; the shared CSS helper makes Terraform and CSS agree on what a line of
   * its own is.
   */
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean = isOnEmptyLine(document, offset)
}
