package com.intellij.llmInstaller.ui.promo2

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project

internal sealed interface AIOnboardingPromoDelayerVerdict {
  data object Show : AIOnboardingPromoDelayerVerdict

  /**
   * [source] goes into the not-shown event and must match its pattern of word characters and dots,
   * as in stored.delay.
   */
  data class Delay(val source: String) : AIOnboardingPromoDelayerVerdict
}

/**
 * Puts the promo off: for the whole IDE until the stored time has passed, and for a project while its settings folder
 * does not exist yet (a project opened for the first time).
 */
internal object AIOnboardingPromoDelayer {
  const val DELAYED_UNTIL_KEY: String = "llm.onboarding.promo.delayed.until"

  fun shouldDelayPromo(): AIOnboardingPromoDelayerVerdict {
    // The value is in epoch milliseconds; with nothing stored it reads as 0, so the promo is not
    // delayed.
    val until = PropertiesComponent.getInstance().getLong(DELAYED_UNTIL_KEY, 0L)
    return if (System.currentTimeMillis() < until) AIOnboardingPromoDelayerVerdict.Delay("stored.delay") else AIOnboardingPromoDelayerVerdict.Show
  }

  fun shouldDelayPromo(project: Project): AIOnboardingPromoDelayerVerdict {
    // A project without a base path is never delayed.
    val base = project.basePath ?: return AIOnboardingPromoDelayerVerdict.Show
    return if (!java.io.File(base, ".idea").isDirectory) AIOnboardingPromoDelayerVerdict.Delay("new.project") else AIOnboardingPromoDelayerVerdict.Show
  }
}
