package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.tools.model.DatasetColumns
import com.jetbrains.ml.tools.model.Regressor

/**
 * Wraps a CatBoost model whose output must have exactly one value per object.
 */
class CatBoostRegressor(private val model: CatBoostModel): Regressor {
  override fun predict(row: DatasetColumns, parameters: Map<String, Any>): Double {
    val cbRow = row.toCatBoostFormat(model)
    val prediction = checkNotNull(model.predict(cbRow.numerical, cbRow.categorical, cbRow.text, cbRow.embeddings))
    // More than one dimension would mean a multi-output model, which cannot be returned as a
    // single Double.
    check(prediction.predictionDimension == 1) { prediction.predictionDimension.toString() }
    check(prediction.objectCount == 1) { prediction.objectCount.toString() }
    return prediction[0, 0]
  }

  override fun predictBatch(rows: List<DatasetColumns>, parameters: Map<String, Any>): List<Double> {
    // An empty batch is rejected before any conversion or prediction is attempted.
    require(rows.isNotEmpty()) { "A rows batch can't be empty" }
    val cbRows = rows.toCatBoostFormat(model)
    val prediction = checkNotNull(model.predict(cbRows.numerical, cbRows.categorical, cbRows.text, cbRows.embeddings))
    check(prediction.predictionDimension == 1) { prediction.predictionDimension.toString() }
    check(prediction.objectCount == rows.size) { prediction.objectCount.toString() }
    // Result order follows the input rows: row i maps to prediction[i, 0].
    return rows.indices.map { prediction[it, 0] }
  }
}
