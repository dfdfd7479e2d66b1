/*
 * Describes an ML completion plugin by its name, its second name and whether completion is
 * enabled; all() returns every implementation registered at the named extension point.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface MLCompletionPluginDescription {
  val name: String
  val secondName: String
  val isCompletionEnabled: Boolean

  companion object {
    private val EP_NAME: ExtensionPointName<MLCompletionPluginDescription> =
      ExtensionPointName("com.intellij.ml.inline.completion.completionDescription")

    fun all(): List<MLCompletionPluginDescription> {
      return EP_NAME.extensionList
    }
  }
}
