/*
 * Pairs the TypeScript import-check inspection with the shared unresolved-references enrichment
 * base, together with the given language kit.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.modules.TypeScriptCheckImportInspection
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

internal class TSCheckImportEnrichmentTool(kit: MLCompletionLanguageKit) :
  JSDialectUnresolvedReferencesEnrichmentToolBase(kit, TypeScriptCheckImportInspection())
