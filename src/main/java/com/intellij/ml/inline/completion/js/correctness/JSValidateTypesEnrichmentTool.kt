/*
 * Runs the type-validation inspection through the shared conversion, turning its reports into
 * critical correctness errors.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.inspections.JSValidateTypesInspection

@Suppress("UnstableApiUsage")
internal object JSValidateTypesEnrichmentTool : JSDialectValidateTypesEnrichmentTool(JSValidateTypesInspection())
