/*
 * Runs the duplicated-declaration inspection through the shared conversion, so its reports become
 * critical correctness errors.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.inspections.JSDuplicatedDeclarationInspection

@Suppress("UnstableApiUsage")
internal object JSDuplicateDeclarationEnrichmentTool :
  JSDialectValidateTypesEnrichmentTool(JSDuplicatedDeclarationInspection())
