/*
 * Runs the undefined-property-assignment inspection through the shared conversion, producing
 * critical errors for the suggestion's reported problems.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.inspections.JSUndefinedPropertyAssignmentInspection

@Suppress("UnstableApiUsage")
internal object JSUndefinedPropertyEnrichmentTool :
  JSDialectValidateTypesEnrichmentTool(JSUndefinedPropertyAssignmentInspection())
