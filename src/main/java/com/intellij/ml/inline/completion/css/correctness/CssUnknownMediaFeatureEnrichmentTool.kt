package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.invalid.CssInvalidMediaFeatureInspection

/**
 * Flags media features that CSS does not know in media queries.
 */
internal object CssUnknownMediaFeatureEnrichmentTool : CssSuggestionEnrichmentTool(CssInvalidMediaFeatureInspection())
