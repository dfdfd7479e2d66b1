// Stand-in for the IDE's PSI file implementation: a file that can be told which file it copies.
package com.intellij.psi.impl.source

import com.intellij.psi.PsiFile

interface PsiFileImpl : PsiFile {
  /**
   * Has no body here; the IDE's implementation keeps the file for getOriginalFile.
   */
  fun setOriginalFile(originalFile: PsiFile)
}
