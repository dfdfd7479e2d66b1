package com.intellij.llmInstaller.ui.promo2

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import java.util.concurrent.atomic.AtomicReference

/**
 * Events of the onboarding promo window: why it was not shown, how it was closed.
 */
internal object AIPromoWindowStatistics : CounterUsagesCollector() {
  enum class PromoNotShownReason {
    RemoteDev, NewUser, CommunityEdition, LicenseFacadeFail, Trial, China, NoValidIdeLicense, PerpetualLicense,
    AIDisabledByCompany, ConnectionFailure, ValidAiLicense, Delayed, MarkerFilePresent, DelayedProject,
  }

  enum class CloseButton { LetsGo, Close, Esc, Unknown }

  /** What made a check fail; [source] names who delayed the promo. */
  data class FailureDescriptor(val source: String? = null)

  /**
   * The group's version is 1; a change to the events' fields requires raising it.
   */
  private val GROUP = EventLogGroup("llm.onboarding.promo", 1)
  private val REASON = EventFields.Enum<PromoNotShownReason>("reason")
  /**
   * Sources other than word characters and dots fail validation.
   */
  private val SOURCE = EventFields.StringValidatedByInlineRegexp("source", "^[\\w.]+$")
  private val CLOSE_BUTTON = EventFields.Enum<CloseButton>("close_button")

  private val promoNotShown = GROUP.registerEvent("promo.not.shown", REASON, SOURCE)
  private val promoShown = GROUP.registerEvent("promo.shown")
  private val promoClosed = GROUP.registerEvent("promo.closed", CLOSE_BUTTON)

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Runs one check of the promo's eligibility; a failure that [block] records is logged with [reason], also when the
   * block leaves its caller by a non-local return.
   */
  inline fun <T> executeStateCalculation(reason: PromoNotShownReason, block: (AtomicReference<FailureDescriptor?>) -> T): T {
    // A slot the block can fill with a failure; it stays null when the check passes.
    val failure = AtomicReference<FailureDescriptor?>(null)
    try {
      return block(failure)
    }
    finally {
      // Logged only when the block set a failure; a block that throws without setting one logs
      // nothing.
      failure.get()?.let { logPromoNotShown(reason, it) }
    }
  }

  fun logPromoNotShown(reason: PromoNotShownReason, failure: FailureDescriptor) {
    promoNotShown.log(reason, failure.source)
  }

  fun logPromoShown() {
    promoShown.log()
  }

  fun logPromoClosed(closeButton: CloseButton) {
    promoClosed.log(closeButton)
  }
}
