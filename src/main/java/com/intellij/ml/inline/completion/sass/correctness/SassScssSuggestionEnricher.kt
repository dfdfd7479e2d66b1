package com.intellij.ml.inline.completion.sass.correctness

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.css.correctness.CssSuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter

/**
 * Sass and SCSS get the checks common to CSS-like languages, in a copy of the file in [language].
 */
class SassScssSuggestionEnricher(language: Language, stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  CssSuggestionEnricherBase(language, emptyList(), stringLiteralSupporter)
