/*
 * Reads a CatBoost model distribution in two parts: feature-to-column mappings and the decision
 * function itself. Both readers offload file loading to the supplied executor and then block on
 * the futures before returning. The mapping reader turns four JSON maps into one name-keyed map of
 * FeatureMapper instances for ColumnsCompilerOfFeatureMappers. The model reader picks a regressor
 * or classifier wrapper from a type string in model_info.json.
 */
package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.tools.model.ColumnsCompiler
import com.jetbrains.ml.tools.model.DecisionFunction
import com.jetbrains.ml.tools.model.MLModelDistributionFormat
import com.jetbrains.ml.tools.model.ModelDistributionReader
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.function.Supplier
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class CatBoostDistributionFormat: MLModelDistributionFormat {
  /**
   * All four mapping files start loading in parallel before any join, so total wait is roughly the
   * slowest file rather than the sum.
   */
  override fun readColumnsCompiler(executorService: ExecutorService, reader: ModelDistributionReader): ColumnsCompiler {
    val mappingsPath = Paths.get("map_features_to_columns")
    val categoricalToCategoricalFuture = asyncLoadJson<Map<String, JsonObject>>(
      executorService,
      reader,
      mappingsPath.resolve("categorical_to_categorical.json"),
    )
    val categoricalToOnehotFuture = asyncLoadJson<Map<String, List<String>>>(
      executorService,
      reader,
      mappingsPath.resolve("categorical_to_onehot.json"),
    )
    val floatToFloatFuture = asyncLoadJson<Map<String, JsonObject>>(
      executorService,
      reader,
      mappingsPath.resolve("float_to_float.json"),
    )
    // Unlike the other three loads, this one is given an empty map as its default value.
    val textToTextFuture = asyncLoadJson(
      executorService,
      reader,
      mappingsPath.resolve("text_to_text.json"),
      emptyMap<String, JsonObject>(),
    )

    val categoricalToCategoricalMappers =
      categoricalToCategoricalFuture.join().mapValues { (key: String, value: JsonObject) ->
        FeatureMapper.StringToCategorical(key, value)
      }
    val categoricalToOnehotMappers =
      categoricalToOnehotFuture.join().mapValues { (key: String, value: List<String>) ->
        FeatureMapper.StringToOneHot(key, value)
      }
    // Kotlin map addition lets the right-hand operand win on duplicate keys, so a feature name
    // appearing in several files ends up with the text mapper over the float mapper over the
    // one-hot mapper over the categorical mapper.
    val categoricalMappers = categoricalToCategoricalMappers + categoricalToOnehotMappers

    val floatMappers =
      floatToFloatFuture.join().mapValues { (key: String, value: JsonObject) ->
        FeatureMapper.NumericalToFloat(key, value)
      }
    val withFloatMappers = categoricalMappers + floatMappers
    val textMappers =
      textToTextFuture.join().mapValues { (key: String, value: JsonObject) ->
        FeatureMapper.TextToText(key, value)
      }
    val mappers = withFloatMappers + textMappers

    return ColumnsCompilerOfFeatureMappers(mappers)
  }

  override fun readUntypedDecisionFunction(executorService: ExecutorService, reader: ModelDistributionReader): DecisionFunction<*> {
    // The binary model loads on the executor while the info file is read and parsed on the calling
    // thread; a null model fails checkNotNull inside the future and resurfaces at join.
    val catBoostModel = CompletableFuture.supplyAsync(Supplier {
      reader.openStream(Paths.get("model", "model.cbm")).use { checkNotNull(CatBoostModel.loadModel(it)) }
    }, executorService)

    val infoFileContent = reader.readFile(Paths.get("model", "model_info.json"))
    // getValue throws NoSuchElementException if the key is absent, and the check below rejects
    // numbers or booleans.
    val type = Json.decodeFromString<JsonObject>(infoFileContent).getValue("catboost_model_type").jsonPrimitive
    check(type.isString)
    // The model future is joined only in the two supported branches.
    return when (type.content) {
      "regressor" -> CatBoostRegressor(catBoostModel.join())
      "classifier" -> CatBoostClassifier(catBoostModel.join())
      else -> error("Yet unsupported model format type: $type")
    }
  }
}
