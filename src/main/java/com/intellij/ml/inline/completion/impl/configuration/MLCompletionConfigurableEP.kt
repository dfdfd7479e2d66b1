/*
 * Extension point bean for settings pages implemented as MLCompletionConfigurableBase subclasses;
 * EP_NAME is the key for looking up the registered beans.
 */
package com.intellij.ml.inline.completion.impl.configuration

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.ConfigurableEP

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class MLCompletionConfigurableEP : ConfigurableEP<MLCompletionConfigurableBase>() {
  companion object {
    val EP_NAME: ExtensionPointName<MLCompletionConfigurableEP> = ExtensionPointName("com.intellij.ml.inline.completion.completionConfigurable")
  }
}
