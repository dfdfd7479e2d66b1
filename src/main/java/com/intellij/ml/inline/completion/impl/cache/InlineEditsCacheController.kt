package com.intellij.ml.inline.completion.impl.cache

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Clears the caches of inline edit (next edit) providers; registered under the extension point `inlineEditsCacheController`.
 */
interface InlineEditsCacheController {
  fun invalidate(project: Project)

  companion object {
    private val EP_NAME = ExtensionPointName<InlineEditsCacheController>("com.intellij.ml.inline.completion.inlineEditsCacheController")

    // Calls every registered controller in turn; with none registered it does nothing, and an
    // exception from one skips the rest.
    fun invalidateCaches(project: Project) = EP_NAME.extensionList.forEach { it.invalidate(project) }
  }
}
