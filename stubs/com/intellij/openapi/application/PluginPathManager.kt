// Stand-in for the IDE's paths of plug-ins: a plug-in's resource is a file of the class path.
package com.intellij.openapi.application

import java.io.File

object PluginPathManager {
  /** The resource [path] beside [clazz]'s classes as a file; null when there is none or it is inside a jar. */
  @JvmStatic
  fun getPluginResource(clazz: Class<*>, path: String): File? =
    clazz.classLoader.getResource(path)?.takeIf { it.protocol == "file" }?.let { File(it.toURI()) }
}
