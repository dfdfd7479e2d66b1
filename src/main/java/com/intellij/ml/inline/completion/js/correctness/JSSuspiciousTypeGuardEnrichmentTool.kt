/*
 * Runs the suspicious type-guard inspection through the shared conversion, so its reports become
 * critical errors.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.inspection.JSSuspiciousTypeGuardInspection

@Suppress("UnstableApiUsage")
internal object JSSuspiciousTypeGuardEnrichmentTool : JSDialectValidateTypesEnrichmentTool(JSSuspiciousTypeGuardInspection())
