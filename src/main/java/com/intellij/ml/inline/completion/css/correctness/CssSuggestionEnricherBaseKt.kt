/*
 * Lists the seven checks shared by CSS-family enrichers; CssSuggestionEnricherBase puts them
 * before any language-specific tools.
 */
@file:JvmName("CssSuggestionEnricherBaseKt")

package com.intellij.ml.inline.completion.css.correctness

internal val commonTools = listOf(
  CssOverwrittenPropertyEnrichmentTool,
  CssUnknownPropertyEnrichmentTool,
  CssInvalidPropertyEnrichmentTool,
  CssInvalidHtmlTagReferenceEnrichmentTool,
  CssInvalidPseudoSelectorEnrichmentTool,
  CssUnknownMediaFeatureEnrichmentTool,
  CssRedundantUnitEnrichmentTool
)
