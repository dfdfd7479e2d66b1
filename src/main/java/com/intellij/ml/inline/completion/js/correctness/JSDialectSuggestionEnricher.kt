/*
 * Default JavaScript dialect enricher, made of the shared checks plus the unresolved XML attribute
 * check; it is open so that dialects can extend it.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter

open class JSDialectSuggestionEnricher(kit: MLCompletionLanguageKit, stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  JSDialectSuggestionEnricherBase(commonTools(kit) + listOf(
    XmlUnresolvedAttributeEnrichmentTool
  ), stringLiteralSupporter)
