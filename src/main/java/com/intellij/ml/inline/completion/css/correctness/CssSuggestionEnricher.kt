/*
 * Plain CSS enricher, set to the CSS language, which runs cssTools after the shared commonTools.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.lang.css.CSSLanguage
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter

class CssSuggestionEnricher(stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  CssSuggestionEnricherBase(CSSLanguage.INSTANCE, cssTools, stringLiteralSupporter)
