/*
 * Single shared enrichment tool built on a CssInvalidPropertyValueInspection instance.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.invalid.CssInvalidPropertyValueInspection

internal object CssInvalidPropertyEnrichmentTool : CssSuggestionEnrichmentTool(CssInvalidPropertyValueInspection())
