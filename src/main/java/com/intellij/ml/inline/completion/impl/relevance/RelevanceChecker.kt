/*
 * Turns logged events into a relevance score and a decision. Events are matched by name to the
 * model's feature order, normalized and scored by the decision function. The score is then
 * compared with the multiline or single-line threshold, unless a random pass comes first.
 */
package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.internal.ml.DecisionFunction
import com.intellij.internal.statistic.eventLog.events.EventPair
import kotlin.random.Random

class RelevanceChecker(private val threshold: Double,
                       private val multilineThreshold: Double,
                       private val decisionFunction: DecisionFunction,
                       private val randomPassProbability: Double) {
  internal fun predict(features: List<EventPair<*>>): RelevanceModelResponse {
    val result = runPrediction(features)
    return RelevanceModelResponse(score = result,
                                  decision = when {
                                    // The random pass is checked before the score, so it overrides
                                    // a SKIP, while the score is still reported.
                                    randomPass(randomPassProbability) -> {
                                      RelevanceModelResponse.Decision.RANDOM_PASS
                                    }
                                    // A score equal to the threshold passes: with a threshold of
                                    // 0.5, a score of 0.5 is PASS and 0.49 is SKIP.
                                    result >= (if (isMultiline(features)) multilineThreshold else threshold) -> {
                                      RelevanceModelResponse.Decision.PASS
                                    }
                                    else -> {
                                      RelevanceModelResponse.Decision.SKIP
                                    }
                                  })
  }

  private fun runPrediction(features: List<EventPair<*>>): Double {
    val array = DoubleArray(decisionFunction.featuresOrder.size)
    val featurePerSerializedName = features.associateBy { it.field.name }

    for (featureI in decisionFunction.featuresOrder.indices) {
      val featureMapper = decisionFunction.featuresOrder[featureI]
      val featureName = featureMapper.featureName

      val featureSerializedName = renameIfNeeded(featureName)
      val featureValue = featureMapper.asArrayValue(normalizeData(featurePerSerializedName[featureSerializedName]?.data))

      array[featureI] = featureValue
    }

    return decisionFunction.predict(array)
  }

  /**
   * A proposal counts as multiline when a proposal_lines event exists with a value above 1; the
   * cast assumes that event carries an Int.
   */
  private fun isMultiline(features: List<EventPair<*>>): Boolean =
      features.find { it.field.name == "proposal_lines" && it.data as Int > 1 } != null

  private fun renameIfNeeded(featureName: String): String {
    return when (featureName) {
      "language" -> "file_language"
      "suggestion_length" -> "proposal_length"
      "inference_time" -> "full_inference_time"
      "checks_time" -> "analyze_time"
      else -> featureName
    }
  }

  /**
   * Classes become their names and lists are normalized per element; a list made only of strings
   * gets each item quoted, so [a, b] becomes ['a', 'b'].
   */
  private fun normalizeData(data: Any?): Any? =
      if (data is Class<*>)
        data.name
      else if (data is List<*>) {
        val normalizedList = data.map(::normalizeData)
        if (normalizedList.all { it is String })
          normalizedList.map { "'$it'" }
        else
          normalizedList
      }
      else
        data

  /**
   * A probability of 1 or more always passes and one of 0 or less never does, without drawing a
   * random number.
   */
  private fun randomPass(probability: Double): Boolean =
      probability >= 1.0 || (probability > 0.0 && Random.nextDouble() < probability)
}
