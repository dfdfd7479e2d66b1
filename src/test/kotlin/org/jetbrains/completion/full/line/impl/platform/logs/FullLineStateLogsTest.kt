/*
 * Checks the logged settings state when the models path points at a new, empty folder, so that no
 * model counts as downloaded.
 */
package org.jetbrains.completion.full.line.impl.platform.logs

import com.intellij.lang.Language
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FullLineStateLogsTest {
  @Test
  fun `with no model downloaded the settings state lists only the languages whose model ships, and leaves out the empty enabled list`() {
    // Set before FullLineStateLogs is built, and cleared in finally so other tests see the default
    // path.
    System.setProperty("full.line.models.path", Files.createTempDirectory("models").toString())
    try {
      val event = FullLineStateLogs().getMetrics().single()
      assertEquals("settings", event.eventId)
      // Exactly these three fields, in this order; there is no field for the empty enabled list.
      assertEquals(listOf("have_model", "third_party_conflict", "hardware_compatible_state"), event.data.map { it.field.name })
      // have_model holds Language objects, so their ids are compared in order.
      assertEquals(listOf("C#", "HCL-Terraform"), (event.data[0].data as List<*>).map { (it as Language).id })
    }
    finally {
      System.clearProperty("full.line.models.path")
    }
  }
}
