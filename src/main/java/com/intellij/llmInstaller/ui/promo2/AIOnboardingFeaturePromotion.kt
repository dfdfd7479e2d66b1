/*
 * Describes a promotion in AI onboarding as either a discoverable feature given by a descriptor or
 * an informative icon with a sentence-case message.
 */
package com.intellij.llmInstaller.ui.promo2

import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor
import org.jetbrains.annotations.Nls

import javax.swing.Icon

internal sealed interface AIOnboardingFeaturePromotion {

  data class Discoverable(val featureDescriptor: WelcomeFeatureDescriptor) : AIOnboardingFeaturePromotion
  data class Informative(val icon: Icon, val message: @Nls(capitalization = Nls.Capitalization.Sentence) String) : AIOnboardingFeaturePromotion

}
