package org.jetbrains.completion.full.line.impl.platform.logs

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FullLineStateLogsTest {
  @Test
  fun `the settings state leaves out the language lists while no language has its model`() {
    // An empty temporary folder means that no language has its model downloaded.
    System.setProperty("full.line.models.path", Files.createTempDirectory("models").toString())
    try {
      val event = FullLineStateLogs().getMetrics().single()
      assertEquals("settings", event.eventId)
      // Only these two fields, in this order; the language lists must not be present.
      assertEquals(listOf("third_party_conflict", "hardware_compatible_state"), event.data.map { it.field.name })
    }
    finally {
      System.clearProperty("full.line.models.path")
    }
  }
}
