/*
 * Builds a FullLineRagStrategyConfiguration whose six numeric settings each come from an
 * environment variable, with a fixed default when the variable is absent or unparsable. Each
 * getter reads its variable on every call, so custom() reflects the environment at the moment it
 * runs.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.code.features.common.completion.context.strategy.FullLineRagStrategyConfiguration

/**
 * A missing or non-integer value, such as 8.5, falls back to 8.
 */
private fun getCustomChunkSize(): Int =
  (System.getenv("ccc_chunkSize")?.toIntOrNull() ?: 8)

private fun getCustomChunkStride(): Int =
  (System.getenv("ccc_chunkStride")?.toIntOrNull() ?: 8)

/**
 * Parsed as Double, so a fractional value like 0.25 is accepted.
 */
private fun getCustomChunksThreshold(): Double =
  (System.getenv("ccc_chunksThreshold")?.toDoubleOrNull() ?: 0.1)

private fun getCustomChunksContinuationSize(): Int =
  (System.getenv("ccc_chunksContinuationSize")?.toIntOrNull() ?: 4)

private fun getCustomChunksMax(): Int =
  (System.getenv("ccc_maxChunks")?.toIntOrNull() ?: 1024)

private fun getCustomChunksFinal(): Int =
  (System.getenv("ccc_maxFinalChunks")?.toIntOrNull() ?: 12)

/**
 * Declared on the companion, so callers write FullLineRagStrategyConfiguration.custom().
 */
fun FullLineRagStrategyConfiguration.Companion.custom(): FullLineRagStrategyConfiguration =
  FullLineRagStrategyConfiguration(
    chunkSize = getCustomChunkSize(),
    chunkStride = getCustomChunkStride(),
    includeChunkContinuationSize = getCustomChunksContinuationSize(),
    chunksThreshold = getCustomChunksThreshold(),
    maxChunksCount = getCustomChunksMax(),
    maxFinalChunksCount = getCustomChunksFinal(),
  )
