package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.CssUnknownPropertyInspection

/**
 * Flags property names that CSS does not know.
 */
internal object CssUnknownPropertyEnrichmentTool : CssSuggestionEnrichmentTool(CssUnknownPropertyInspection())
