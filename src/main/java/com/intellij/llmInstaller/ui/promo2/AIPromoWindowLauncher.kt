package com.intellij.llmInstaller.ui.promo2

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import java.awt.KeyboardFocusManager
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The logger category of the promo's audience rules. */
internal class AIOnboardingAudience

/**
 * Offers the onboarding promo once a project has opened; the advisor decides whether it shows.
 */
internal class AIPromoWindowStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // All show-or-skip decisions are made by the advisor; this activity only passes it the project
    // once the project is open.
    AIPromoWindowAdvisor.getInstanceAsync().maybeShowWindow(project)
  }
}

/** Whether the promo's remote switch allows it; negative also when the switch cannot be reached. */
internal enum class PromoRemoteVerdict {
  Allowed, Disabled, Unreachable;

  fun isPositive(): Boolean = this == Allowed
}

/**
 * Asks the promo's remote switch at the registry key `llm.onboarding.promo.remote.url`, which answers `true` or `false`.
 */
internal suspend fun promoRemoteRestrictionVerdict(): PromoRemoteVerdict = withContext(Dispatchers.IO) {
  try {
    val connection = URI(Registry.stringValue("llm.onboarding.promo.remote.url")).toURL().openConnection() as HttpURLConnection
    // 3 s for connecting and 3 s per read, so an unresponsive switch costs only a few seconds
    // before it counts as Unreachable.
    connection.connectTimeout = 3000
    connection.readTimeout = 3000
    try {
      // Any status other than 200 counts as Unreachable, not Disabled.
      if (connection.responseCode != 200) return@withContext PromoRemoteVerdict.Unreachable
      // Only the exact body true, after trimming whitespace, allows the promo; any other body
      // disables it.
      if (connection.inputStream.bufferedReader().readText().trim() == "true") PromoRemoteVerdict.Allowed else PromoRemoteVerdict.Disabled
    }
    finally {
      connection.disconnect()
    }
  }
  catch (e: java.io.IOException) {
    PromoRemoteVerdict.Unreachable
  }
}

/** The licensing facade once the IDE has one; null when none comes within ten seconds. */
internal suspend fun awaitAndGetLicensingFacade(): LicensingFacade? {
  // 20 tries 500 ms apart give about ten seconds.
  repeat(20) {
    LicensingFacade.getInstance()?.let { return it }
    delay(500)
  }
  return null
}

/** Waits until a window of the IDE has the focus; false when none gets it within a minute. */
internal suspend fun awaitWindowFocusInEdt(project: Project): Boolean {
  // 120 checks 500 ms apart give about one minute.
  repeat(120) {
    if (KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow != null) return true
    delay(500)
  }
  return false
}

/** Shows the promo window for [project] and records that it was shown and how it was closed. */
internal suspend fun showPromoWindowInEdt(project: Project) {
  val window = AIPromoWindow(project, AIPromoWindowDescriptor.activation())
  AIPromoWindowStatistics.logPromoShown()
  // The shown mark is stored before the window opens, so it stays even if the window never closes
  // normally.
  com.intellij.openapi.application.ApplicationManager.getApplication().getService(AIPromoWindowAdvisorStateService::class.java)
    .update { it.copy(wasShown = true) }
  window.show()
  // closeSource is read after show returns, so it must be set by then.
  AIPromoWindowStatistics.logPromoClosed(window.closeSource)
}
