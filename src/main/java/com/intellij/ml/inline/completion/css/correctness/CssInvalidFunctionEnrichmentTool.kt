/*
 * Single shared enrichment tool built on a CssInvalidFunctionInspection instance.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.invalid.CssInvalidFunctionInspection

internal object CssInvalidFunctionEnrichmentTool : CssSuggestionEnrichmentTool(CssInvalidFunctionInspection())
