/*
 * Reads the pass thresholds stored beside a CatBoost model in the jar. The single-line threshold
 * file is required, while the multiline one is optional and falls back to the single-line value.
 * Each is read once, lazily, on first access.
 */
package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.internal.ml.InconsistentMetadataException
import com.intellij.internal.ml.catboost.CatBoostJarCompletionModelProvider
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly

abstract class MLCompletionRelevanceModelProvider(
  @Nls displayName: String,
  resourceDirectory: String,
  modelDirectory: String,
) : CatBoostJarCompletionModelProvider(displayName, resourceDirectory, modelDirectory) {
  val threshold: Double by lazy {
    // The assertion cannot fail, because with multiline false a missing file throws
    // InconsistentMetadataException instead of returning null.
    readThresholdFromFile(multiline = false)!!
  }

  val multilineThreshold: Double by lazy {
    val multilineConfiguredThreshold = readThresholdFromFile(multiline = true)
    multilineConfiguredThreshold ?: threshold
  }

  private fun readThresholdFromFile(multiline: Boolean): Double? {
    val resource = if (multiline) "$modelDirectory/threshold_multiline.txt" else "$modelDirectory/threshold.txt"
    val resourceAsStream = javaClass.classLoader.getResourceAsStream(resource)

    return resourceAsStream
             ?.bufferedReader()
             ?.use { reader -> reader.readLine().toDouble() }
           ?: run {
             if (multiline)
               null
             else
               throw InconsistentMetadataException("Metadata file not found: $resource. Resources holder: ${javaClass.name}")
           }
  }

  @TestOnly
  fun assertModelThresholdConsistent(): Double =
    try {
      threshold
    }
    catch (e: InconsistentMetadataException) {
      throw AssertionError("Model threshold inconsistent", e)
    }
}
