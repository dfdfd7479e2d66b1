/*
 * Pairs the JavaScript unresolved-reference inspection with the shared unresolved-references
 * enrichment base, which also receives the language kit this tool is built with.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.inspections.JSUnresolvedReferenceInspection
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

@Suppress("UnstableApiUsage")
internal class JSUnresolvedReferencesEnrichmentTool(kit: MLCompletionLanguageKit) :
  JSDialectUnresolvedReferencesEnrichmentToolBase(kit, JSUnresolvedReferenceInspection())
