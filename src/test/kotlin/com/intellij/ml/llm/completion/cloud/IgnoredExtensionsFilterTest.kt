/*
 * Checks that the ignored-extension pattern reduces to bare extensions and that the filter turns
 * completion off only for those extensions.
 */
package com.intellij.ml.llm.completion.cloud

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IgnoredExtensionsFilterTest {
  @Test
  fun `the user's pattern names extensions in any of the usual forms, and an empty one ignores none`() {
    // The test expects ';' and ',' to both separate entries, and 'txt', '*.md' and '.json' all to
    // reduce to the bare extension.
    assertEquals(listOf("txt", "md", "json"), fromExtensionPattern("txt; *.md, .json"))
    val filter = IgnoredExtensionsFilter("txt; *.md")
    assertFalse(filter.isEnabledFor("md"))
    assertTrue(filter.isEnabledFor("py"))
    // An empty pattern lists nothing, so every extension stays enabled.
    assertTrue(IgnoredExtensionsFilter("").isEnabledFor("md"))
  }
}
