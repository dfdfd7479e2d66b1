// Stand-in for the IDE's inline completion onboarding: whether the first-use tooltip must still be shown.
package com.intellij.codeInsight.inline.completion.tooltip.onboarding

class InlineCompletionOnboardingComponent {
  /**
   * Fixed false here, unlike the IDE.
   */
  fun shouldExplicitlyDisplayTooltip(): Boolean = false

  companion object {
    private val instance = InlineCompletionOnboardingComponent()
    @JvmStatic fun getInstance(): InlineCompletionOnboardingComponent = instance
  }
}
