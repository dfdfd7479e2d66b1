package com.intellij.ml.inline.completion.impl.thirdparty

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginId

/**
 * Finds the enabled plug-ins of other vendors that bring their own inline completion provider: their suggestions would
 * compete with ML completion in the same editor.
 */
@Service(Service.Level.APP)
class MLCompletionThirdPartyConflictSupport {
  /** This plug-in's own id; its providers never conflict. */
  private val ownPluginId = "com.intellij.ml.llm"

  fun getConflictingPlugins(): List<IdeaPluginDescriptor> {
    val providerPluginIds = HashSet<PluginId>()
    // Any extension of the point counts; a plug-in with several providers is recorded once.
    ExtensionPointName.create<Any>(INLINE_COMPLETION_PROVIDER_EP).processWithPluginDescriptor { _, descriptor ->
      providerPluginIds.add(descriptor.pluginId)
    }
    // Nothing is cached: each call scans the extensions and plug-ins again, so the result follows
    // enable and disable changes.
    return PluginManagerCore.plugins.filter {
      // Disabled plug-ins and this plug-in never count, even when they register providers.
      it.isEnabled && it.pluginId.idString != ownPluginId && it.pluginId in providerPluginIds
    }
  }

  fun conflictExists(): Boolean = getConflictingPlugins().isNotEmpty()

  /** The conflicting plug-ins as an HTML list, with links to their settings when [withLinks]. */
  fun getConflictHtmlMessage(withLinks: Boolean): String = getConflictingPlugins().joinToString("", "<ul>", "</ul>") {
    // With no conflicting plug-ins the result is "<ul></ul>".
    if (withLinks) "<li><a href=\"plugin:${it.pluginId.idString}\">${it.name}</a></li>" else "<li>${it.name}</li>"
  }

  companion object {
    private const val INLINE_COMPLETION_PROVIDER_EP = "com.intellij.inline.completion.provider"

    fun getInstance(): MLCompletionThirdPartyConflictSupport = service()
  }
}
