// Stand-in for the IDE's CatBoost model provider: loads `model.bin` from a resource folder with the CatBoost library.
package com.intellij.internal.ml.catboost

import ai.catboost.CatBoostModel
import com.intellij.internal.ml.DecisionFunction
import com.intellij.internal.ml.FeatureMapper
import com.intellij.internal.ml.InconsistentMetadataException

abstract class CatBoostJarCompletionModelProvider(val displayName: String, val resourceDirectory: String, val modelDirectory: String) {
  /** Whether the model ranks completions of [language]; nothing asks it here. */
  open fun isLanguageSupported(language: com.intellij.lang.Language): Boolean = false

  val model: DecisionFunction by lazy {
    val resource = "$modelDirectory/model.bin"
    val stream = javaClass.classLoader.getResourceAsStream(resource) ?: throw InconsistentMetadataException("Model file not found: $resource")
    val catBoost = stream.use { CatBoostModel.loadModel(it) }
    object : DecisionFunction {
      override val featuresOrder: Array<FeatureMapper> = catBoost.featureNames.map { name ->
        object : FeatureMapper {
          override val featureName: String = name
          override fun asArrayValue(value: Any?): Double = when (value) {
            is Number -> value.toDouble()
            is Boolean -> if (value) 1.0 else 0.0
            else -> Double.NaN
          }
        }
      }.toTypedArray()

      override fun predict(features: DoubleArray): Double {
        val raw = catBoost.predict(features.map { it.toFloat() }.toFloatArray(), emptyArray<String>()).get(0, 0)
        return 1.0 / (1.0 + Math.exp(-raw))
      }
    }
  }
}
