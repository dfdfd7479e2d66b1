package com.intellij.ml.inline.completion.js.astro.correctness

import com.intellij.codeInspection.htmlInspections.HtmlUnknownTagInspection
import com.intellij.ml.inline.completion.html.correctness.HtmlInspectionUnknownElementEnrichmentTool
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.js.correctness.JSDialectUnresolvedReferencesEnrichmentToolBase
import org.jetbrains.astro.inspections.AstroMissingImportInspection

/**
 * Reports components used in an Astro template without an import; those an auto-import fixes are
 * acceptable.
 */
internal class AstroMissingImportEnrichmentTool(kit: MLCompletionLanguageKit) :
  JSDialectUnresolvedReferencesEnrichmentToolBase(kit, AstroMissingImportInspection())

/**
 * Reports tags that HTML does not know.
 */
object HtmlUnknownTagEnrichmentTool : HtmlInspectionUnknownElementEnrichmentTool(HtmlUnknownTagInspection())
