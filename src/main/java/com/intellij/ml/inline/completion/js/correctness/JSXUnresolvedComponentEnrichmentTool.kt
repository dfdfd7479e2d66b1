/*
 * Pairs the JSX unresolved-component inspection with the shared unresolved-references enrichment
 * base, handing it the language kit as well.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.inspections.JSXUnresolvedComponentInspection
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

internal class JSXUnresolvedComponentEnrichmentTool(kit: MLCompletionLanguageKit) :
  JSDialectUnresolvedReferencesEnrichmentToolBase(kit, JSXUnresolvedComponentInspection())
