package com.intellij.fullLine.terraform.relevance.models

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.relevance.MLCompletionRelevanceModelProvider
import org.intellij.terraform.config.TerraformLanguage

/**
 * The first argument is the resource directory, and the second the directory of the model.
 */
open class TfRelevanceModelProvider(
  resourceDirectory: String,
  modelDirectory: String
) : MLCompletionRelevanceModelProvider(
  displayName = TerraformLanguage.displayName,
  resourceDirectory = resourceDirectory,
  modelDirectory = modelDirectory
) {
  /**
   * Only the Terraform language itself is accepted. Other languages, including dialects of it, are
   * rejected.
   */
  override fun isLanguageSupported(language: Language): Boolean {
    return language == TerraformLanguage
  }
}
