/*
 * Checks the federated compute settings listener. With only the general option on, a change leaves
 * A/B experiments on and PHP's filter model state untouched. With both options on, A/B is switched
 * off and the state becomes Silent. The options are read as system properties, and everything the
 * test touches is restored in finally so later tests start from defaults.
 */
package com.intellij.fullLine.federatedCompute

import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.jetbrains.php.lang.PhpLanguage
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FederatedComputeSettingsListenerTest {
  @Test
  fun `both federated compute options on silence the local filter models and switch A-B experiments off`() {
    host.Host.load()
    val php = FullLineLanguageSupporter.getInstance(PhpLanguage.INSTANCE)!!.languageSettings
    // Saved so the finally block can restore the shared PHP settings.
    val before = php.filterModelState
    val listener = FederatedComputeSettingsListener()
    System.setProperty("federatedCompute.general", "true")
    System.setProperty("federatedCompute.completionTrigger", "false")
    try {
      listener.advancedSettingChanged("federatedCompute.completionTrigger", true, false)
      // One option on is not enough: A/B stays enabled and the filter state keeps its saved value.
      assertFalse(listener.isABDisabled())
      assertEquals(before, php.filterModelState)

      System.setProperty("federatedCompute.completionTrigger", "true")
      listener.advancedSettingChanged("federatedCompute.completionTrigger", false, true)
      assertTrue(listener.isABDisabled())
      assertEquals(FilterModelState.Silent, php.filterModelState)
    }
    finally {
      System.clearProperty("federatedCompute.general")
      System.clearProperty("federatedCompute.completionTrigger")
      php.filterModelState = before
      // The service never switches collection off; other tests run with it off.
      FederatedComputeSettingsService::class.java.getDeclaredField("collectionActivated").apply { isAccessible = true }
        .let { (it.get(FederatedComputeSettingsService.getInstance()) as AtomicBoolean).set(false) }
    }
  }
}
