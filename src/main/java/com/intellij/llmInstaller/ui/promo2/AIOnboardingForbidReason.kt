/*
 * Lists the reasons AI onboarding may be blocked and marks each one as fatal or non-fatal.
 */
package com.intellij.llmInstaller.ui.promo2

internal enum class AIOnboardingForbidReason(val isFatal: Boolean) {
  NewUser(isFatal = true),
  Trial(isFatal = false),
  CommunityEdition(isFatal = true),

  ConnectionFailure(isFatal = false),
  China(isFatal = true),

  NoValidIdeLicense(isFatal = false),
  LicenseFacadeFail(isFatal = false),

  PerpetualLicense(isFatal = true),

  ValidAiLicense(isFatal = true),
  MarkerFilePresent(isFatal = true),
  AIDisabledByCompany(isFatal = true),

  Delayed(isFatal = false),
  RemoteDev(isFatal = true),
  DelayedProject(isFatal = false),
  ;

  /**
   * This is true only for a non-fatal reason outside mustRetryAfterRestart, so a fatal reason such
   * as China is never true.
   */
  val isAllowedToRetryNow: Boolean
    get() = !isFatal && this !in mustRetryAfterRestart
}
