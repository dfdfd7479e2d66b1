package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.internal.ml.DecisionFunction
import com.intellij.internal.ml.FeatureMapper
import com.intellij.internal.statistic.eventLog.events.EventField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RelevanceCheckerTest {
  private class Field<T>(override val name: String) : EventField<T>()

  /** A model whose score is the value of the feature "score". */
  private val model = object : DecisionFunction {
    override val featuresOrder: Array<FeatureMapper> = arrayOf(object : FeatureMapper {
      override val featureName = "score"
      override fun asArrayValue(value: Any?): Double = (value as? Double) ?: 0.0
    })
    override fun predict(features: DoubleArray): Double = features[0]
  }

  private fun decide(score: Double, lines: Int) =
    RelevanceChecker(threshold = 0.5, multilineThreshold = 0.8, decisionFunction = model, randomPassProbability = 0.0)
      .predict(listOf(Field<Double>("score") with score, Field<Int>("proposal_lines") with lines)).decision

  @Test
  fun `a proposal passes from the threshold on, a multi-line one from the multi-line threshold`() {
    assertEquals(RelevanceModelResponse.Decision.PASS, decide(0.5, 1))
    assertEquals(RelevanceModelResponse.Decision.SKIP, decide(0.49, 1))
    assertEquals(RelevanceModelResponse.Decision.SKIP, decide(0.7, 3))
    assertEquals(RelevanceModelResponse.Decision.PASS, decide(0.8, 3))
  }
}
