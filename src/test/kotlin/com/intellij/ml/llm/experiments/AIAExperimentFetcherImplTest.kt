/*
 * Checks experiment group assignment. System properties set statistics consent, the IDE version
 * and the event-log bucket. For CSS, the bucket is chosen so that it maps to the streaming group,
 * and the CSS kit's streaming policy has to follow that group. A language with no experiment gets
 * no group, and every property is cleared after each test.
 */
package com.intellij.ml.llm.experiments

import com.intellij.lang.css.CSSLanguage
import com.intellij.ml.inline.completion.experiment.extendable.ProcessedExperimentData
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.sql.psi.SqlLanguage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class AIAExperimentFetcherImplTest {
  /**
   * These are the only properties the tests set, and restore clears each one after every test.
   */
  private val properties = listOf("idea.statistics.send.allowed", "idea.version", "idea.event.log.bucket")

  @AfterEach
  fun restore() = properties.forEach { System.clearProperty(it) }

  @Test
  fun `a CSS user of the release in the streaming bucket gets the streaming group, which the CSS kit's settings follow`() {
    System.setProperty("idea.statistics.send.allowed", "true")
    System.setProperty("idea.version", "2025.2")
    // The bucket mapping comes from a ProcessedExperimentData built for "CSS" and version
    // "2025.2", the same version that idea.version is set to.
    val mapping = ProcessedExperimentData("CSS", "2025.2", 1.0, listOf(1, 2), 42).bucketMapping
    // The bucket is set to the index of the streaming group's id in that mapping, so this user
    // falls into the streaming group.
    System.setProperty("idea.event.log.bucket", mapping.indexOf(CommonExperiments.WithStreaming.id).toString())

    assertSame(CommonExperiments.WithStreaming, AIAExperimentFetcher.getInstance()!!.getExperimentGroup(CSSLanguage.INSTANCE))
    // The CSS kit's settings are expected to report STREAMING_V1 once the user is in the streaming
    // group.
    assertEquals(StreamingPolicy.STREAMING_V1, CloudCompletionLanguageKit[CSSLanguage.INSTANCE]!!.languageSettings.streamingPolicy)
    // SQL declares no experiment
    assertNull(AIAExperimentFetcher.getInstance()!!.getExperimentGroup(SqlLanguage.INSTANCE))
  }
}
