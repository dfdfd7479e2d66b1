/*
 * Builds the Astro checker list from the shared JavaScript checks plus a missing-import check, an
 * unknown HTML tag check and an unresolved XML attribute check, all run by the dialect base
 * enricher.
 */
package com.intellij.ml.inline.completion.js.astro.correctness

import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.js.correctness.JSDialectSuggestionEnricherBase
import com.intellij.ml.inline.completion.js.correctness.XmlUnresolvedAttributeEnrichmentTool
import com.intellij.ml.inline.completion.js.correctness.commonTools

/**
 * The kit feeds both the shared checks and the Astro missing-import check.
 */
class AstroSuggestionEnricher(kit: MLCompletionLanguageKit, stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  JSDialectSuggestionEnricherBase(
    commonTools(kit) + listOf(
      AstroMissingImportEnrichmentTool(kit),
      HtmlUnknownTagEnrichmentTool,
      XmlUnresolvedAttributeEnrichmentTool
    ), stringLiteralSupporter)
