// Stand-in for the IDE's ML ranking API: a model over ordered numeric features.
package com.intellij.internal.ml

interface FeatureMapper {
  val featureName: String
  fun asArrayValue(value: Any?): Double
}

interface DecisionFunction {
  val featuresOrder: Array<FeatureMapper>
  fun predict(features: DoubleArray): Double
}

class InconsistentMetadataException(message: String) : RuntimeException(message)
