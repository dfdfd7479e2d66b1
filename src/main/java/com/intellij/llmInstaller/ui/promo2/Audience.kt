/*
 * Decides whether the AI onboarding promo may be shown by running an ordered chain of checks; the
 * first one that matches stops the chain and returns an AIOnboardingForbidReason, and null means
 * the promo is allowed. Each check runs inside AIPromoWindowStatistics.executeStateCalculation
 * under its own PromoNotShownReason, and a failing check fills in the FailureDescriptor slot
 * before returning. The `return` inside those lambdas leaves the enclosing function, which Kotlin
 * permits only because executeStateCalculation is inline. The global checks pass results forward:
 * the licensing facade, then the current product license, then the AI license list fetched by
 * getLicensesForProductCode.
 */
package com.intellij.llmInstaller.ui.promo2

import com.intellij.ide.Region
import com.intellij.ide.RegionSettings
import com.intellij.idea.AppMode
import com.intellij.llmInstaller.api.AiDisabledProjectMarkerService
import com.intellij.llmInstaller.ui.promo2.AIPromoWindowStatistics.FailureDescriptor
import com.intellij.llmInstaller.ui.promo2.AIPromoWindowStatistics.PromoNotShownReason
import com.intellij.openapi.application.ConfigImportHelper
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.JbaLicense
import com.intellij.ui.JBAccountInfoService.LicenseeType
import com.intellij.util.PlatformUtils
import com.intellij.util.getApplication
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

private val log = logger<AIOnboardingAudience>()

/**
 * Holds exactly four reasons: both delay variants, Trial and NoValidIdeLicense. Every other reason
 * returned in this file is absent from it.
 */
internal val mustRetryAfterRestart = listOf(AIOnboardingForbidReason.Delayed, AIOnboardingForbidReason.DelayedProject, AIOnboardingForbidReason.Trial, AIOnboardingForbidReason.NoValidIdeLicense)

/**
 * Returns false on a remote dev host whatever the platform. Otherwise it is true only when the
 * prefix exactly equals one of the seven strings, so "Python" matches but "python" does not.
 */
fun isJunieAvailable(): Boolean {
  if (AppMode.isRemoteDevHost()) return false
  return PlatformUtils.getPlatformPrefix() in
    listOf(
      "idea",
      "Python",
      "WebStorm",
      "GoLand",
      "PhpStorm",
      "RustRover",
      "Ruby",
    )
}

/**
 * Checks the project marker file first and then the per-project delayer, and returns at the first
 * hit. Null means neither check applies to this project.
 */
internal suspend fun isPromoForbiddenProject(project: Project): AIOnboardingForbidReason? {
  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.MarkerFilePresent) {
    // The marker lookup runs on the IO dispatcher rather than on the caller's thread.
    val markerFilePresent = withContext(Dispatchers.IO) { AiDisabledProjectMarkerService.getInstance().findMarkerFile(project) != null }
    if (markerFilePresent) {
      log.info("No promo: marker file present")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.MarkerFilePresent
    }
  }
  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.DelayedProject) {
    // Only a Delay verdict blocks the promo, and its source is copied into the FailureDescriptor
    // for statistics.
    val delayed = AIOnboardingPromoDelayer.shouldDelayPromo(project)
    if (delayed is AIOnboardingPromoDelayerVerdict.Delay) {
      log.info("No promo: project delayed promo (reason: ${delayed.source})")
      it.set(FailureDescriptor(delayed.source))
      return AIOnboardingForbidReason.DelayedProject
    }
  }
  return null
}

/**
 * `attempt` appears only in the log line. The order of the checks below decides which reason is
 * reported when several apply.
 */
internal suspend fun isPromoForbiddenGlobal(attempt: Int): AIOnboardingForbidReason? {
  log.info("Checking if promo is forbidden (attempt $attempt)")

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.RemoteDev) {
    if (AppMode.isRemoteDevHost() || PlatformUtils.isJetBrainsClient()) {
      log.info("No promo: remote dev or JetBrains Client")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.RemoteDev
    }
  }

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.NewUser) {
    if (ConfigImportHelper.isNewUser()) {
      log.info("No promo: new user")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.NewUser
    }
  }

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.CommunityEdition) {
    // Android Studio is matched by its platform prefix and is reported under the CommunityEdition
    // reason.
    if (PlatformUtils.isCommunityEdition() || PlatformUtils.getPlatformPrefix() == "AndroidStudio") {
      log.info("No promo: community or AS")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.CommunityEdition
    }
  }

  // executeStateCalculation returns the lambda's last expression, so the non-null facade from this
  // step is what the later license checks use.
  val licensingFacade = AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.LicenseFacadeFail) {
    val lc = awaitAndGetLicensingFacade()
    if (lc == null) {
      log.warn("LicensingFacade is null")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.LicenseFacadeFail
    }
    lc
  }

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.Trial) {
    if (licensingFacade.isEvaluationLicense) {
      log.info("No promo: trial user")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.Trial
    }
  }

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.China) {
    if (RegionSettings.getRegion() == Region.CHINA) {
      log.info("No promo: China")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.China
    }
  }

  val currentProductLicense = AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.NoValidIdeLicense) {
    val cpl = licensingFacade.productLicenses.get(licensingFacade.platformProductCode)
    // A missing expiration date counts as expired because of `?: true`. For example, a license
    // that expired yesterday makes before(now) true and yields NoValidIdeLicense, and so does a
    // null license for the platform product code.
    if ((licensingFacade.getLicenseExpirationDate()?.before(Date()) ?: true) || cpl == null) {
      log.info("No promo: no valid license")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.NoValidIdeLicense
    }
    cpl
  }

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.PerpetualLicense) {
    // EAP builds skip this check, so a perpetual license blocks the promo only on release builds.
    val releaseDate = ApplicationInfoEx.getInstanceEx().majorReleaseBuildDate.time
    if (licensingFacade.isPerpetualForProduct(releaseDate) && !getApplication().isEAP) {
      log.info("No promo: perpetual license")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.PerpetualLicense
    }
  }

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.AIDisabledByCompany) {
    // All three conditions must hold. With null metadata or a personal license, this check never
    // blocks the promo.
    if (!currentProductLicense.isPersonal && licensingFacade.metadata != null && !licensingFacade.ai_enabled) {
      log.info("No promo: AI disabled by company")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.AIDisabledByCompany
    }
  }

  val aiLicenses = AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.ConnectionFailure) {
    // Null here also results from unit-test mode or a missing account service, but every null is
    // reported as ConnectionFailure.
    val ail = getLicensesForProductCode("AIP")
    if (ail == null) {
      log.info("No promo: failed to fetch AI licenses")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.ConnectionFailure
    }
    ail
  }

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.ValidAiLicense) {
    // An AI license counts only if its licensee kind (personal vs company) matches the IDE license
    val relevantAiLicense = aiLicenses.firstOrNull { license ->
      license.licenseeType() != LicenseeType.UNKNOWN &&
      currentProductLicense.isPersonal == (license.licenseeType() != LicenseeType.COMPANY)
    }
    // For example, a personal IDE license accepts an INDIVIDUAL-type AI license, while a company
    // IDE license accepts only a COMPANY one.
    if (relevantAiLicense != null) {
      log.info("No promo: found relevant AI license (${relevantAiLicense})")
      it.set(FailureDescriptor())
      return AIOnboardingForbidReason.ValidAiLicense
    }
  }

  AIPromoWindowStatistics.executeStateCalculation(PromoNotShownReason.Delayed) {
    // The global delayer runs last, so every other reason takes precedence over a delay.
    val isDelayed = AIOnboardingPromoDelayer.shouldDelayPromo()
    if (isDelayed is AIOnboardingPromoDelayerVerdict.Delay) {
      log.info("No promo: delayed promo (reason: ${isDelayed.source})")
      it.set(FailureDescriptor(isDelayed.source))
      return AIOnboardingForbidReason.Delayed
    }
  }

  log.info("Completed: promo is allowed")
  return null
}

/**
 * Returns the list only for a LicenseList result. Unit-test mode, a missing service, an exception
 * and every other result kind all return null after logging.
 */
private suspend fun getLicensesForProductCode(productCode: String): List<JbaLicense>? {
  if (getApplication().isUnitTestMode) {
    log.warn("Skipping license fetching in unit tests")
    return null
  }

  val service = JBAccountInfoService.getInstance()
  if (service == null) {
    log.error("JBAccountInfoService is null")
    return null
  }

  // CancellationException is rethrown so coroutine cancellation still propagates. Any other
  // Throwable is logged as an error and turned into null.
  val maybeLicenses = try {
    withContext(Dispatchers.IO) {
      service.getAvailableLicenses(productCode).await()
    }
  }
  catch (ce : CancellationException) {
    throw ce
  }
  catch (e : Throwable) {
    log.error("Failed to get licenses for $productCode", e)
    return null
  }

  when (maybeLicenses) {
    is JBAccountInfoService.LicenseListResult.LicenseList -> return maybeLicenses.licenses()
    // AuthRequired is matched by equality with its singleton INSTANCE, not by type.
    JBAccountInfoService.AuthRequired.INSTANCE -> log.warn("License request failed: auth required")
    is JBAccountInfoService.LicenseListResult.RequestDeclined -> log.warn("License request denied: code ${maybeLicenses.errorCode()}, ${maybeLicenses.message()}")
    is JBAccountInfoService.LicenseListResult.RequestFailed -> log.warn("Failed to get licenses for $productCode: ${maybeLicenses.errorMessage()}")
    else -> {
      log.error("Unknown LicenseListResult: $maybeLicenses")
    }
  }

  // Reached after any non-list branch has logged its warning or error.
  return null
}
