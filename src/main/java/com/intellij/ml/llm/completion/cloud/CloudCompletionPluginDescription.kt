/*
 * Describes the cloud completion plugin to the ML completion framework. Every property is a
 * getter, so the name and the enabled flag are read again from the bundle and the settings on each
 * access.
 */
package com.intellij.ml.llm.completion.cloud

import com.intellij.ml.inline.completion.impl.MLCompletionPluginDescription
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.ml.llm.completion.impl.CloudCompletionUtilsImpl

class CloudCompletionPluginDescription :  MLCompletionPluginDescription{
  override val name: String
    get() = CloudCompletionBundle.message("cloud.completion.name", CloudCompletionUtilsImpl.getPluginName())

  override val secondName: String
    get() = name

  override val isCompletionEnabled: Boolean
    get() = CloudCompletionSettings.getInstance().isEnabled.get()

}
