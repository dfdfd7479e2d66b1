/*
 * Builds an open suggestion enricher from the tools commonTools returns for the kit plus the XML
 * unresolved-attribute tool, and passes the string literal supporter to the shared base.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter

@Suppress("UnstableApiUsage")
open class TSDialectSuggestionEnricher(kit: MLCompletionLanguageKit, stringLiteralSupporter: MLCompletionStringLiteralSupporter)
  : JSDialectSuggestionEnricherBase(commonTools(kit) + XmlUnresolvedAttributeEnrichmentTool, stringLiteralSupporter)
