/*
 * Single shared enrichment tool built on a CssInvalidPseudoSelectorInspection instance.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.invalid.CssInvalidPseudoSelectorInspection

internal object CssInvalidPseudoSelectorEnrichmentTool : CssSuggestionEnrichmentTool(CssInvalidPseudoSelectorInspection())
