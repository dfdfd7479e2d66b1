// Stand-in for the IDE's plug-in class loader: here all classes share one loader, which is none plug-in's.
package com.intellij.ide.plugins.cl

import com.intellij.openapi.extensions.PluginId

interface PluginAwareClassLoader {
  val pluginId: PluginId
}
