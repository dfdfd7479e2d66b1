/*
 * Wraps a CatBoost model as a single-output Regressor and converts named DatasetColumns into the
 * positional arrays CatBoost predicts on. Each row is validated against the model's feature names,
 * then values are gathered in the model's feature order, split by feature kind. Batches convert
 * every row and transpose the results into per-kind arrays of arrays.
 */
package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.tools.model.DatasetColumns
import com.jetbrains.ml.tools.model.Regressor

class CatBoostRegressor(private val model: CatBoostModel): Regressor {
  override fun predict(row: DatasetColumns, parameters: Map<String, Any>): Double {
    val cbRow = row.toCatBoostFormat(model)
    val prediction = checkNotNull(model.predict(cbRow.numerical, cbRow.categorical, cbRow.text, cbRow.embeddings))
    // A regression model must produce exactly one value per object; a multi-output model fails
    // here.
    check(prediction.predictionDimension == 1) { prediction.predictionDimension.toString() }
    check(prediction.objectCount == 1) { prediction.objectCount.toString() }
    return prediction[0, 0]
  }

  override fun predictBatch(rows: List<DatasetColumns>, parameters: Map<String, Any>): List<Double> {
    // An empty batch would give no arrays to predict on, so it is rejected up front.
    require(rows.isNotEmpty()) { "A rows batch can't be empty" }
    val cbRows = rows.toCatBoostFormat(model)
    val prediction = checkNotNull(model.predict(cbRows.numerical, cbRows.categorical, cbRows.text, cbRows.embeddings))
    check(prediction.predictionDimension == 1) { prediction.predictionDimension.toString() }
    check(prediction.objectCount == rows.size) { prediction.objectCount.toString() }
    // For three rows CatBoost returns a 3×1 result, read as prediction[0,0], [1,0], [2,0] in input
    // order.
    return rows.indices.map { prediction[it, 0] }
  }
}

fun List<DatasetColumns>.toCatBoostFormat(model: CatBoostModel): CatBoostRows {
    val rows = this.map { it.toCatBoostFormat(model) }
    return CatBoostRows(
        numericals = rows.map { it.numerical }.toTypedArray(),
        categoricals = rows.map { it.categorical }.toTypedArray(),
        texts = rows.map { it.text }.toTypedArray(),
        embeddings = rows.map { it.embeddings }.toTypedArray()
    )
}

fun DatasetColumns.toCatBoostFormat(model: CatBoostModel): CatBoostRow {
    val numerical: MutableList<Float> = mutableListOf()
    val categorical: MutableList<String> = mutableListOf()
    val texts: MutableList<String> = mutableListOf()

    val featureNames = model.featureNames

    // The set comparison ignores order and kind, so a row with exactly the model's names passes
    // even if a value sits in the wrong typed map.
    require(this.names == featureNames.toSet()) {
        """
        Can't infer CatBoost model, because the features were not consistent
          Not found: ${featureNames.toSet() - this.names}
          Redundant: ${this.names - featureNames.toSet()}
      """.trimIndent()
    }

    // Iterating model.features rather than the row keeps each array in the model's positional
    // order; getValue throws if a name is stored under a different kind than the model declares.
    for (catBoostFeature in model.features) {
        val feature = checkNotNull(catBoostFeature)
        when (feature) {
            is CatBoostModel.FloatFeature -> numerical.add(this.numerical.getValue(feature.name))
            is CatBoostModel.CatFeature -> categorical.add(this.categorical.getValue(feature.name))
            is CatBoostModel.TextFeature -> texts.add(this.text.getValue(feature.name))
            else -> throw IllegalArgumentException("Feature type is not supported yet ${feature::class}")
        }
    }

    // Embedding features are never filled; only float, categorical and text features reach the
    // model.
    return CatBoostRow(
        numerical = numerical.toFloatArray(),
        categorical = categorical.toTypedArray(),
        text = texts.toTypedArray(),
        embeddings = emptyArray()
    )
}
