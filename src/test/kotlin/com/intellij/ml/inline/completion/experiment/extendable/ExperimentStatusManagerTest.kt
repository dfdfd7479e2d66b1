/*
 * Tests how ExperimentStatusManager picks an inline-completion experiment and places the
 * installation in a group. findPreferableExperiment returns the single experiment whose target
 * fits the running version, read from system properties, and only with statistics consent.
 * getExperimentInfo maps the installation's event log bucket through the experiment's
 * bucketMapping to a group. A start-time property can override that group. Each test starts with
 * consent and version 2025.2 set, and afterwards every property is cleared and the registry key is
 * reset. bucketMapping spreads the groups evenly over the buckets within the user fraction, in an
 * order fixed by the seed.
 */
package com.intellij.ml.inline.completion.experiment.extendable

import com.intellij.openapi.util.registry.Registry
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ExperimentStatusManagerTest {
  /**
   * These are all the system properties a test may set; restore clears each of them, so no test
   * sees another test's bucket, version or override.
   */
  private val properties = listOf("idea.statistics.send.allowed", "idea.version", "idea.is.eap", "idea.event.log.bucket",
                                  "ml.completion.experiment.group.number")
  /**
   * This is a getter, so each use calls getInstance again instead of keeping one instance from
   * construction.
   */
  private val manager get() = ExperimentStatusManager.getInstance()

  @BeforeEach
  fun consentAndVersion() {
    System.setProperty("idea.statistics.send.allowed", "true")
    System.setProperty("idea.version", "2025.2")
  }

  @AfterEach
  fun restore() {
    properties.forEach { System.clearProperty(it) }
    Registry.get("ml.completion.experiment.group.number").resetToDefault()
  }

  /**
   * The data uses language Python, the given target, fraction and groups, and seed 42, so its
   * bucket mapping is the same on every run.
   */
  private fun experiment(target: String, fraction: Double = 1.0, groups: List<Int> = listOf(7, 8)) =
    ProcessedExperimentData("Python", target, fraction, groups, 42)

  @Test
  fun `the experiment for this version gives the group of the installation's bucket`() {
    val current = experiment("2025.2")
    // Of the three candidates, only 2025.2 fits the running version and EAP is not set, so that
    // same object is returned.
    val chosen = manager.findPreferableExperiment(listOf(experiment("2024.3"), current, experiment("EAP")))
    assertSame(current, chosen)

    // The bucket is looked up from the wanted group, so the test does not depend on where the seed
    // puts group 8.
    val bucket = current.bucketMapping.indexOf(8)
    System.setProperty("idea.event.log.bucket", bucket.toString())
    val info = manager.getExperimentInfo(chosen!!)
    assertEquals(ExperimentInfo(8), info)
    assertTrue(info.inExperiment())
  }

  @Test
  fun `no experiment without statistics consent, for EAP targets outside EAP, or when two match`() {
    System.clearProperty("idea.statistics.send.allowed")
    // Without consent, even a matching target gives null. With consent, an EAP target outside EAP
    // gives null, and two matching targets, "2025" and "2025.2", also give null.
    assertNull(manager.findPreferableExperiment(listOf(experiment("2025"))))
    System.setProperty("idea.statistics.send.allowed", "true")
    assertNull(manager.findPreferableExperiment(listOf(experiment("EAP"))))
    assertNull(manager.findPreferableExperiment(listOf(experiment("2025"), experiment("2025.2"))))
    System.setProperty("idea.is.eap", "true")
    // Once idea.is.eap is true, the EAP target is picked.
    assertEquals("EAP", manager.findPreferableExperiment(listOf(experiment("EAP")))?.targetVersion)
  }

  @Test
  fun `a bucket outside the user fraction is in no group`() {
    val half = experiment("2025.2", fraction = 0.5)
    // With fraction 0.5, some buckets hold UNASSIGNED_GROUP, and a bucket holding it places the
    // installation in no experiment.
    System.setProperty("idea.event.log.bucket", half.bucketMapping.indexOf(UNASSIGNED_GROUP).toString())
    assertFalse(manager.getExperimentInfo(half).inExperiment())
  }

  @Test
  fun `the registry group overrides the bucket only when set before the start and known to the experiment`() {
    val data = experiment("2025.2")
    System.setProperty("idea.event.log.bucket", data.bucketMapping.indexOf(7).toString())
    // The property gives 8, one of the experiment's groups, so it replaces the bucket's 7. The
    // value 5 is not among groups 7 and 8, so the bucket's 7 stays.
    System.setProperty("ml.completion.experiment.group.number", "8")
    assertEquals(8, manager.getExperimentInfo(data).experimentNumber)
    System.setProperty("ml.completion.experiment.group.number", "5")
    assertEquals(7, manager.getExperimentInfo(data).experimentNumber)
    // Setting the registry value at run time is not an override, so overriddenExperimentGroup
    // stays null.
    Registry.get("ml.completion.experiment.group.number").setValue(8)
    assertNull(manager.overriddenExperimentGroup())
  }

  @Test
  fun `buckets are shared equally within the fraction and fixed by the seed`() {
    // Half of the 256 buckets, 128, go to the three groups. 128 / 3 gives 42 each, 126 in all,
    // which leaves 130 buckets unassigned.
    val mapping = bucketMapping(0.5, listOf(1, 2, 3), 49)
    assertEquals(256, mapping.size)
    assertEquals(listOf(42, 42, 42), listOf(1, 2, 3).map { group -> mapping.count { it == group } })
    assertEquals(mapping, bucketMapping(0.5, listOf(1, 2, 3), 49))
    // A different seed yields a different mapping of groups to buckets.
    assertTrue(mapping != bucketMapping(0.5, listOf(1, 2, 3), 50))
    // Fractions are bucket counts over 256 in percent. Each group gets 42 / 256 × 100 = 16.40625.
    // The 130 unassigned buckets, keyed -1, give 50.78125.
    assertEquals(mapOf(1 to 16.40625, 2 to 16.40625, 3 to 16.40625, -1 to 50.78125),
                 ProcessedExperimentData("Python", "", 0.5, listOf(1, 2, 3), 49).userFractions)
  }
}
