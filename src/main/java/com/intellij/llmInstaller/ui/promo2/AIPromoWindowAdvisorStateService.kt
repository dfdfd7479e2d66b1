/*
 * Stores the promo advisor's counters and flags in aiOnboardingPromo.xml as one immutable state
 * object that each change replaces whole.
 */
package com.intellij.llmInstaller.ui.promo2

import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.ThreeState

/** What the advisor keeps between starts. */
data class AIOnboardingPromoWindowAdvisorState(
  val attempts: Int = 0,
  val lastMileAttempts: Int = 0,
  val shouldShowNextTime: ThreeState = ThreeState.UNSURE,
  val wasShown: Boolean = false,
)

@Service(Service.Level.APP)
@State(name = "AIOnboardingPromoWindowAdvisor", storages = [Storage("aiOnboardingPromo.xml")])
class AIPromoWindowAdvisorStateService : SerializablePersistentStateComponent<AIOnboardingPromoWindowAdvisorState>(AIOnboardingPromoWindowAdvisorState()) {
  /**
   * Synchronized so that two concurrent updates cannot both start from the same old state, which
   * would drop one of the two changes.
   */
  @Synchronized
  fun update(transform: (AIOnboardingPromoWindowAdvisorState) -> AIOnboardingPromoWindowAdvisorState) {
    // transform gets the current state and returns a new copy, for example it.copy(wasShown =
    // true) as showPromoWindowInEdt does, and loadState installs that copy.
    loadState(transform(state))
  }
}
