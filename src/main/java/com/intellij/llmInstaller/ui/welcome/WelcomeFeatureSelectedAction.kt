/*
 * A callback that receives the chosen feature, its navigation index, the class of the calling
 * component and how the feature was reached.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor

fun interface WelcomeFeatureSelectedAction {

  fun onFeatureSelected(
    featureDescriptor: WelcomeFeatureDescriptor,
    index: Int,
    location: Class<*>,
    navigationType: NavigationType,
  )
}
