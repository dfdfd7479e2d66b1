/*
 * Single shared enrichment tool built on a CssDeprecatedValueInspection instance.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.CssDeprecatedValueInspection

internal object CssDeprecatedValueEnrichmentTool : CssSuggestionEnrichmentTool(CssDeprecatedValueInspection())
