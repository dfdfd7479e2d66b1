package com.intellij.ml.llm.yaml.completion.correctness

import org.jetbrains.yaml.inspections.YAMLRecursiveAliasInspection

/**
 * Enrichment tool for [YAMLRecursiveAliasInspection].
 */
object YAMLRecursiveAliasEnrichmentBaseTool : YamlEnrichmentBaseTool(YAMLRecursiveAliasInspection())
