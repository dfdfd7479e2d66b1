package com.intellij.ml.llm.yaml.completion.correctness

import org.jetbrains.yaml.inspections.YAMLDuplicatedKeysInspection

/**
 * Enrichment tool for [YAMLDuplicatedKeysInspection].
 */
object YAMLDuplicatedKeyEnrichmentBaseTool : YamlEnrichmentBaseTool(YAMLDuplicatedKeysInspection())
