/*
 * Supplies the SQL enricher's constructor arguments: a syntax-error tool followed by a
 * resolve-inspection tool, plus an empty string-literal supporter.
 */
package com.intellij.ml.llm.sql.completion.cloud.enrichment

import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.sql.inspections.SqlResolveInspection

internal fun getEnrichmentTools(): List<EnrichmentTool> {
  return listOf(
    SqlSyntaxErrorEnrichmentTool(),
    SqlInspectionBasedEnrichmentTool(SqlResolveInspection())
  )
}

internal fun getStringLiteralSupporter(): MLCompletionStringLiteralSupporter {
  return MLCompletionStringLiteralSupporter.EMPTY
}
