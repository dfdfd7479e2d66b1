/*
 * Single shared enrichment tool built on a CssRedundantUnitInspection instance.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.style.CssRedundantUnitInspection

internal object CssRedundantUnitEnrichmentTool : CssSuggestionEnrichmentTool(CssRedundantUnitInspection())
