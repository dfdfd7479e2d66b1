// Stand-in for the Python plug-in's tracker of interpreters being created: none is created here.
package com.jetbrains.python.sdk.configuration

import com.intellij.openapi.module.Module

object PythonSdkCreationWaiter {
  @JvmStatic fun isCreatingSdk(module: Module): Boolean = false
}
