package com.intellij.ml.llm.yaml.completion.correctness

import org.jetbrains.yaml.inspections.YAMLUnresolvedAliasInspection

/**
 * Enrichment tool for [YAMLUnresolvedAliasInspection].
 */
object YAMLUnresolvedAliasEnrichmentBaseTool : YamlEnrichmentBaseTool(YAMLUnresolvedAliasInspection())
