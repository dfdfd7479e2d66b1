/*
 * Decides whether local model downloads for a language may go ahead, and persists the user's
 * choice in full.line.xml without roaming. Under AUTOMATICALLY every language passes. MANUALLY
 * refuses everything and shows no prompt. ASK_BEFORE_DOWNLOAD shows a balloon at most once per 30
 * days per language. Consent for a single language is temporary: it is granted only around one
 * callback and withdrawn afterwards. The component is its own persisted state, holding the policy
 * and the notification timestamps.
 */
package org.jetbrains.completion.full.line.impl.local.files

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.MLCompletionNotifications
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ConfigImportHelper
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.xmlb.XmlSerializerUtil
import com.intellij.util.xmlb.annotations.MapAnnotation
import com.intellij.util.xmlb.annotations.Property
import com.intellij.util.xmlb.annotations.Transient
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.completion.full.line.FullLinePluginInfo
import org.jetbrains.completion.full.line.impl.FullLineNotifications
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter

@Service(Service.Level.APP)
@State(name = "DownloadModelConsentState", storages = [(Storage("full.line.xml", roamingType = RoamingType.DISABLED))])
class LocalModelsDownloadConsentManager : PersistentStateComponent<LocalModelsDownloadConsentManager> {
  // Holds only languages consented for the duration of a single callback, and is never saved.
  @Transient
  private val consentedLanguages = mutableSetOf<Language>()

  // Every assignment, including those made by the balloon actions below, must happen on the EDT.
  // Volatile lets other threads read the latest policy.
  @Suppress("SetterBackingFieldAssignment")
  @Property
  @Volatile var consentPolicy: DownloadModelConsentPolicy = defaultPolicy()
    set(value) {
      ThreadingAssertions.assertEventDispatchThread()
      field = value
    }

  // Maps a language id to the time in epoch milliseconds when its balloon was last offered. A
  // missing entry counts as never.
  @Property
  @MapAnnotation(keyAttributeName = "language", valueAttributeName = "lastNotificationTimestamp")
  private val lastNotificationTimestamps: MutableMap<String, Long> = mutableMapOf()

  // Any one of three grounds suffices: the automatic policy, a temporary grant, or the built-in
  // language exception.
  fun isConsented(language: Language): Boolean = consentPolicy == DownloadModelConsentPolicy.AUTOMATICALLY
                                                 || language in consentedLanguages
                                                 || isConsentedForReleaseAB(language)

  // Languages that are consented without asking, as long as they have language settings.
  private val languagesWithMultilineAB = listOf("c++")

  // The id matches case-insensitively, so "C++" passes, but only if language settings exist for
  // it.
  private fun isConsentedForReleaseAB(language: Language): Boolean {
    val isLanguegeMultilineApplicable = languagesWithMultilineAB.any { language.id.equals(it, ignoreCase = true) }
    if (!isLanguegeMultilineApplicable) {
      return false
    }

    val languageSupporter = FullLineLanguageSupporter.languageSettingsFor(language)
    if (languageSupporter == null) {
      return false
    }
    return true
  }

  // The order matters: consent is checked first, then total refusal, then the 30-day throttle.
  fun withRequestingConsent(language: Language, onConsentGranted: () -> Unit) {
    if (isConsented(language)) {
      onConsentGranted()
    }
    else if (isConsentCompletelyRefused()) {
    } // Do nothing, all extra downloads are disabled entirely.
    else if (shouldNotificationBeShown(language)) {
      // The timestamp was already recorded by the throttle check, so a skipped first session still
      // starts a new 30-day period.
      if (ConfigImportHelper.isFirstSession() || ConfigImportHelper.isConfigImported()) {
        return
      }
      FullLineNotifications.showFullContentBalloon(
        null,
        FullLineBundle.message("full.line.ask.download.model.title"),
        FullLineBundle.message("full.line.ask.download.model.content", language.displayName),
        NotificationType.INFORMATION,
        arrayOf(
          MLCompletionNotifications.action(FullLineBundle.message("full.line.ask.download.model.action.consented.content")) { _, it ->
            grantLanguageConsent(language)
            // The finally block withdraws the grant even if the callback throws, which keeps the
            // language from staying consented.
            try {
              onConsentGranted()
            }
            finally {
              withdrawLanguageConsent(language)
              it.expire()
            }
          },
          MLCompletionNotifications.action(FullLineBundle.message("full.line.ask.download.model.action.consent.automatic.content")) { _, it ->
            consentPolicy = DownloadModelConsentPolicy.AUTOMATICALLY
            try {
              onConsentGranted()
            }
            finally {
              it.expire()
            }
          },
          MLCompletionNotifications.action(FullLineBundle.message("full.line.ask.download.model.action.consent.manual.content")) { _, it ->
            consentPolicy = DownloadModelConsentPolicy.MANUALLY
            it.expire()
          },
        )
      )
    }
  }

  // No balloon is shown. Under the MANUALLY policy, grantLanguageConsent throws
  // IllegalStateException instead of running the callback.
  fun withGrantingConsent(language: Language, onConsentGranted: () -> Unit) {
    if (isConsented(language)) {
      onConsentGranted()
    }
    else {
      grantLanguageConsent(language)
      try {
        onConsentGranted()
      }
      finally {
        withdrawLanguageConsent(language)
      }
    }
  }

  private fun grantLanguageConsent(language: Language) {
    check(!isConsentCompletelyRefused()) // Programmer's error: if the dialog is completely disabled, then nobody granted the consent!
    consentedLanguages.add(language)
  }

  private fun withdrawLanguageConsent(language: Language) {
    check(!isConsentCompletelyRefused()) // Programmer's error.
    // This fails if the callback switched the policy to MANUALLY or removed the grant itself.
    check(isConsented(language)) // Programmer's error.
    consentedLanguages.remove(language)
  }

  private fun isConsentCompletelyRefused() = consentPolicy == DownloadModelConsentPolicy.MANUALLY

  private fun shouldNotificationBeShown(language: Language): Boolean {
    // Example: for a language never asked, the value is 0. The difference then equals the current
    // epoch time, which is far more than 30 days, so the first call returns true.
    val lastNotificationTimestamp = lastNotificationTimestamps[language.id] ?: 0L
    val currentTimestamp = System.currentTimeMillis()
    // The comparison is strict, so exactly 30 days after the last balloon is still too early.
    if ((currentTimestamp - lastNotificationTimestamp).milliseconds > notificationPeriodDuration) {
      lastNotificationTimestamps[language.id] = currentTimestamp
      return true
    }
    return false
  }

  // Serialization reads this instance directly. loadState copies the persisted properties back
  // into it.
  override fun getState(): LocalModelsDownloadConsentManager = this
  override fun loadState(state: LocalModelsDownloadConsentManager) {
    XmlSerializerUtil.copyBean(state, this)
  }

  companion object {
    fun getInstance(): LocalModelsDownloadConsentManager = service()
    private val notificationPeriodDuration = 30.days

    /**
     * Precedence goes as follows. The env variable set to true wins. Integration tests without the
     * quality-gates variable, and unit tests, get MANUALLY. Marketplace and EAP builds get
     * AUTOMATICALLY, and everything else asks.
     */
    private fun defaultPolicy() : DownloadModelConsentPolicy {
      // Strict parsing takes only exactly "true" or "false". Any other value becomes null and
      // falls through to the later checks.
      val forceModelDownload = System.getenv("flcc_force_model_download")?.toBooleanStrictOrNull()

      if (forceModelDownload == true) {
        return DownloadModelConsentPolicy.AUTOMATICALLY
      }
      else if (ApplicationManagerEx.isInIntegrationTest() && System.getenv("TEAMCITY_QUALITY_GATES") == null) {
        return DownloadModelConsentPolicy.MANUALLY
      }
      else if (application.isUnitTestMode) {
        return DownloadModelConsentPolicy.MANUALLY
      }
      else if (FullLinePluginInfo.isMarketplaceBuild() || application.isEAP) {
        return DownloadModelConsentPolicy.AUTOMATICALLY
      }
      else {
        return DownloadModelConsentPolicy.ASK_BEFORE_DOWNLOAD
      }
    }
  }
}
