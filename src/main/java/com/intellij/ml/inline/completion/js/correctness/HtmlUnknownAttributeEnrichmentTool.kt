/*
 * Wraps the HTML unknown-attribute inspection as a checker for JavaScript dialect suggestions.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.codeInspection.htmlInspections.HtmlUnknownAttributeInspection

internal object HtmlUnknownAttributeEnrichmentTool : JSDialectValidateTypesEnrichmentTool(HtmlUnknownAttributeInspection())
