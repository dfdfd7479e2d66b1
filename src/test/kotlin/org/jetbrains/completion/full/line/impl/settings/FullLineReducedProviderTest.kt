/*
 * Checks that the settings page with id "full.line.completion.settings" is absent unless
 * PlatformUtils.commercialEdition is set. When the flag is set, the page's rendered text must hold
 * the enable switch, a disabled PHP checkbox beside a model download button, and the model
 * download combo box.
 */
package org.jetbrains.completion.full.line.impl.settings

import com.intellij.util.PlatformUtils
import host.SettingsPages
import host.describeComponent
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FullLineReducedProviderTest {
  @Test
  fun `the page shows the switch, each language with its model download and the download policy in a paid edition only`() {
    assertNull(SettingsPages.byId(null, "full.line.completion.settings"))
    PlatformUtils.commercialEdition = true
    try {
      val page = SettingsPages.byId(null, "full.line.completion.settings")!!
      val text = describeComponent(page.createComponent()!!, "")
      assertTrue("Enable local full line completion suggestions" in text, text)
      assertTrue("checkbox: PHP [ ] (disabled)" in text && "button: Download model" in text, text)
      assertTrue("label: Model download:\ncombo box:" in text, text)
    }
    finally {
      // The flag is global, so it is reset even when an assertion fails, and later tests see no
      // page again.
      PlatformUtils.commercialEdition = false
    }
  }
}
