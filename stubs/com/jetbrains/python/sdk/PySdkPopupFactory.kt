// Stand-in for the Python plug-in's interpreter chooser popup: prints that the chooser opens for the module.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module

object PySdkPopupFactory {
  @JvmStatic fun createAndShow(module: Module) = println("[popup] Python interpreter for ${module.name}")
}
