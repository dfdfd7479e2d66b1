/*
 * Single shared enrichment tool built on a CssInvalidHtmlTagReferenceInspection instance.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.invalid.CssInvalidHtmlTagReferenceInspection

internal object CssInvalidHtmlTagReferenceEnrichmentTool : CssSuggestionEnrichmentTool(CssInvalidHtmlTagReferenceInspection())
