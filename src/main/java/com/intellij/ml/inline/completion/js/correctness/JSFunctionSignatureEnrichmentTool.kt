/*
 * Runs the function-signature inspection through the shared conversion, yielding critical errors
 * unless the call is unfinished.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.inspections.JSCheckFunctionSignaturesInspection

@Suppress("UnstableApiUsage")
internal object JSFunctionSignatureEnrichmentTool : JSDialectValidateTypesEnrichmentTool(JSCheckFunctionSignaturesInspection())
