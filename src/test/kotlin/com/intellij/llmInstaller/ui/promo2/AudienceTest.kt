/*
 * Tests why the AI promo may be forbidden, both globally and for one project.
 * isPromoForbiddenGlobal and isPromoForbiddenProject return a reason, or null when nothing forbids
 * the promo. Each reason tells whether it is fatal and whether a retry is allowed now. The licence
 * test fills the licensing facade with a personal licence for the platform product and an expiry
 * date one day ahead. It also points the licence server URL property at a local server, and
 * restores all of these in finally.
 */
package com.intellij.llmInstaller.ui.promo2

import com.intellij.llmInstaller.aiTestProject
import com.intellij.ui.LicensingFacade
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import licenseserver.LicenseServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AudienceTest {
  @Test
  fun `without an IDE licence the promo is not shown, and it is weighed again at the next start`() = runBlocking {
    // With no product licence in the facade, the reason is NoValidIdeLicense, which is neither
    // fatal nor retryable now.
    val reason = isPromoForbiddenGlobal(1)
    assertEquals(AIOnboardingForbidReason.NoValidIdeLicense, reason)
    assertFalse(reason!!.isFatal)
    assertFalse(reason.isAllowedToRetryNow)
  }

  @Test
  fun `with an IDE licence the AI licences are asked for, and the licence server's refusal forbids the promo`() = runBlocking {
    val facade = LicensingFacade.getInstance()!!
    val server = LicenseServer().start()
    System.setProperty("idea.license.server.url", server.url)
    facade.productLicenses[facade.platformProductCode] = LicensingFacade.ProductLicense(isPersonal = true)
    // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, so the licence is still valid when it is
    // checked.
    facade.expirationDate = Date(System.currentTimeMillis() + 86_400_000)
    try {
      val reason = isPromoForbiddenGlobal(1)
      // The local server's answer yields ConnectionFailure, which, unlike the missing licence, may
      // be retried at once.
      assertEquals(AIOnboardingForbidReason.ConnectionFailure, reason)
      assertTrue(reason!!.isAllowedToRetryNow)
    }
    finally {
      facade.productLicenses.clear()
      facade.expirationDate = null
      System.clearProperty("idea.license.server.url")
      server.stop()
    }
  }

  @Test
  fun `a project's marker file forbids the promo for good, a project opened for the first time delays it`() = runBlocking {
    // The .idea folder marks a project opened before; the same call on a project without it
    // returns DelayedProject.
    val known = aiTestProject(".idea")
    assertNull(isPromoForbiddenProject(known))
    assertEquals(AIOnboardingForbidReason.DelayedProject, isPromoForbiddenProject(aiTestProject()))
    // The marker file wins over the project being known, and its reason is fatal, unlike the
    // missing-licence reason.
    File(known.basePath, ".noai").createNewFile()
    assertEquals(AIOnboardingForbidReason.MarkerFilePresent, isPromoForbiddenProject(known))
    assertTrue(AIOnboardingForbidReason.MarkerFilePresent.isFatal)
  }
}
