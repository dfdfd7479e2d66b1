/*
 * Finds a module's composer.json, taking the first content root that has one as a direct child,
 * and turns it into a PSI file.
 */
package com.intellij.packageChecker.php

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** Finds a module's composer.json in its content roots. */
object ComposerUtils {
  fun findComposerVirtualFile(module: Module): VirtualFile? =
    ModuleRootManager.getInstance(module).contentRoots.firstNotNullOfOrNull { it.findChild("composer.json") }

  /**
   * Null when no root has the file or no PSI file exists for it.
   */
  fun findComposerPsiFile(module: Module): PsiFile? =
    findComposerVirtualFile(module)?.let { PsiManager.getInstance(module.project).findFile(it) }
}
