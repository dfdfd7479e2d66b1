/*
 * Wraps a CatBoost model as a Classifier that turns raw model outputs into per-class
 * probabilities. Rows are converted to CatBoost's numerical, categorical, text and embedding
 * inputs, predicted, and then shape-checked. Binary models give one raw score per object, mapped
 * by sigmoid to [1 - p, p]. Multiclass models give one score per class, normalized by softmax.
 */
package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.tools.model.ClassesProbabilities
import com.jetbrains.ml.tools.model.Classifier
import com.jetbrains.ml.tools.model.DatasetColumns
import com.jetbrains.ml.tools.model.createClassesProbabilities
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.E
import kotlin.math.exp
import kotlin.math.pow

/**
 * Class order comes from the model metadata when the object is constructed, so a model lacking
 * "class_params" or "class_names" fails here through getValue.
 */
class CatBoostClassifier(private val model: CatBoostModel) : Classifier {
  // Class names are stored as JSON in the model metadata under "class_params".
  override val predictedClasses: List<String> = Json.decodeFromString<JsonObject>(
      model.metadata.getValue("class_params")).getValue("class_names").jsonArray.map { it.jsonPrimitive.content }

  override fun predict(
    row: DatasetColumns,
    parameters: Map<String, Any>,
  ): ClassesProbabilities {
    val cbRow = row.toCatBoostFormat(model)
    val prediction = checkNotNull(model.predict(cbRow.numerical, cbRow.categorical, cbRow.text, cbRow.embeddings))

    // A model with fewer than two classes fails with IllegalStateException before any probability
    // is built.
    check(predictedClasses.size > 1)
    if (predictedClasses.size == 2) {
      check(prediction.predictionDimension == 1)
    }
    else {
      check(prediction.predictionDimension == predictedClasses.size)
    }
    check(prediction.objectCount == 1) { prediction.objectCount }
    val probabilities = if (predictedClasses.size == 2) {
      // The single score belongs to the second class: raw 0 gives [0.5, 0.5], raw 2 gives about
      // [0.119, 0.881].
      val p = sigmoid(prediction[0, 0])
      createClassesProbabilities(listOf(1.0 - p, p))
    }
    else {
      // This holds row 0's raw score for each class, in the same order as predictedClasses.
      val values = prediction.copyObjectPredictions(0)
      createClassesProbabilities(softmax(values))
    }
    return probabilities
  }

  override fun predictBatch(
    rows: List<DatasetColumns>,
    parameters: Map<String, Any>,
  ): List<ClassesProbabilities> {
    val cbRows = rows.toCatBoostFormat(model)
    val prediction = checkNotNull(model.predict(cbRows.numerical, cbRows.categorical, cbRows.text, cbRows.embeddings))

    check(predictedClasses.size > 1)
    if (predictedClasses.size == 2) {
      check(prediction.predictionDimension == 1)
    }
    else {
      check(prediction.predictionDimension == predictedClasses.size)
    }
    // Each index of rows must map to exactly one prediction object; a mismatch throws with the
    // count as its message.
    check(prediction.objectCount == rows.size) { prediction.objectCount }
    return if (predictedClasses.size == 2) {
      rows.indices.map {
        val p = sigmoid(prediction[it, 0])
        createClassesProbabilities(listOf(1.0 - p, p))
      }
    }
    else {
      rows.indices.map {
        val values = prediction.copyObjectPredictions(it)
        createClassesProbabilities(softmax(values))
      }
    }
  }

  private fun sigmoid(x: Double): Double = 1.0 / (1 + E.pow(-x))

  /**
   * Each result is exp(value) divided by the sum of all exps, so the results add to 1; for
   * example, [0, ln 2] becomes [1/3, 2/3].
   */
  private fun softmax(values: DoubleArray): List<Double> {
    val exps = values.map { exp(it) }
    val sumExps = exps.sum()
    return exps.map { it / sumExps }
  }

}
