/*
 * Checks how the experiment fetcher picks a PHP group from system properties: statistics allowed,
 * IDE version, EAP flag and event-log bucket. The bucket is set to the index of the wanted group
 * in a mapping built from the same experiment data. A release build and then a later EAP build are
 * compared, and the chosen group's effect on language settings is checked.
 */
package com.intellij.fullLine.experiments

import com.intellij.fullLine.php.PhpExperiments
import com.intellij.ml.inline.completion.experiment.extendable.ProcessedExperimentData
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.jetbrains.php.lang.PhpLanguage
import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.experiments.FullLineExperimentFetcher
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class FullLineExperimentFetcherImplTest {
  /**
   * Every property the test sets; all are cleared after each test so none leaks into the next.
   */
  private val properties = listOf("idea.statistics.send.allowed", "idea.version", "idea.is.eap", "idea.event.log.bucket")

  @AfterEach
  fun restore() = properties.forEach { System.clearProperty(it) }

  @Test
  fun `an EAP user of PHP in the bucket of a group gets it and its settings, and the disabled release block has none`() {
    host.Host.load()
    System.setProperty("idea.statistics.send.allowed", "true")
    System.setProperty("idea.version", "2025.2")
    val groups = listOf(CommonExperiments.FullLineLlama.id, PhpExperiments.FullLinePHPFimSkipLines5.id)
    // A group's index in this mapping is the bucket that maps to it, so the property below places
    // the user in that group.
    val mapping = ProcessedExperimentData("PHP", "EAP", 1.0, groups, 49).bucketMapping
    System.setProperty("idea.event.log.bucket", mapping.indexOf(PhpExperiments.FullLinePHPFimSkipLines5.id).toString())
    // With idea.is.eap unset the build counts as a release, and that block yields no group.
    assertNull(FullLineExperimentFetcher.getInstance()!!.getExperimentGroup(PhpLanguage.INSTANCE))

    // An EAP build of a later version: only the EAP block applies to it.
    System.setProperty("idea.is.eap", "true")
    System.setProperty("idea.version", "2025.3")
    assertSame(PhpExperiments.FullLinePHPFimSkipLines5, FullLineExperimentFetcher.getInstance()!!.getExperimentGroup(PhpLanguage.INSTANCE))
    // The settings start at UseDefault, and updating them inside the experiment turns the filter
    // model to Silent.
    val settings = FullLineLanguageSettings(filterModelState = FilterModelState.UseDefault).apply { updateInExperiment(PhpLanguage.INSTANCE) }
    assertEquals(FilterModelState.Silent, settings.filterModelState)
  }
}
