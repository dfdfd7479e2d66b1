/*
 * Single shared enrichment tool built on a CssInvalidImportInspection instance.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.psi.css.inspections.invalid.CssInvalidImportInspection

internal object CssInvalidImportEnrichmentTool : CssSuggestionEnrichmentTool(CssInvalidImportInspection())
