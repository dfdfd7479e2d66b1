/*
 * Extra checks that the plain CSS enricher runs after commonTools.
 */
@file:JvmName("CssSuggestionEnricherKt")

package com.intellij.ml.inline.completion.css.correctness

internal val cssTools = listOf(
  CssDeprecatedValueEnrichmentTool,
  CssInvalidFunctionEnrichmentTool,
  CssInvalidImportEnrichmentTool
)
