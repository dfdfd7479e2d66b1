/*
 * Single shared enrichment tool built on a CssOverwrittenPropertiesInspection instance.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.CssOverwrittenPropertiesInspection

internal object CssOverwrittenPropertyEnrichmentTool : CssSuggestionEnrichmentTool(
  CssOverwrittenPropertiesInspection()
)
