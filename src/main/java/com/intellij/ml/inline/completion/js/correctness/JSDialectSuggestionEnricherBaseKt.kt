/*
 * Lists the checks shared by every JavaScript dialect enricher, covering unresolved references,
 * annotator errors, signatures, duplicates, types, imports, installed npm modules, HTML
 * attributes, type guards and union or intersection types.
 */
@file:JvmName("JSDialectSuggestionEnricherBaseKt")

package com.intellij.ml.inline.completion.js.correctness

import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

/**
 * A new list is built on each call, and the checks that take the kit are fresh instances each
 * time.
 */
fun commonTools(kit: MLCompletionLanguageKit): List<EnrichmentTool> = listOf(
  JSUnresolvedReferencesEnrichmentTool(kit),
  JSAnnotatorEnrichmentTool,
  JSFunctionSignatureEnrichmentTool,
  JSDuplicateDeclarationEnrichmentTool,
  JSXUnresolvedComponentEnrichmentTool(kit),
  TSUnresolvedReferencesEnrichmentTool(kit),
  JSValidateTypesEnrichmentTool,
  TSCheckImportEnrichmentTool(kit),
  TSGenericEnrichmentTool,
  TSXUnresolvedComponentEnrichmentTool(kit),
  NpmUsedModulesInstalledEnrichmentTool(kit),
  HtmlUnknownAttributeEnrichmentTool,
  JSSuspiciousTypeGuardEnrichmentTool,
  TypeScriptDuplicateUnionOrIntersectionTypeEnrichmentTool,
)
