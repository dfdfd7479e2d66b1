// Stand-in for the Go plug-in's helpers.
package com.goide.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.psi.PsiFile

object GoUtil {
  @JvmStatic fun module(file: PsiFile): Module? = ModuleUtil.findModuleForFile(file)
}
