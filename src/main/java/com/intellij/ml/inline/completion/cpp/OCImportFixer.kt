package com.intellij.ml.inline.completion.cpp

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Accepting a C/C++ suggestion adds no includes: the file's includes stay as the user wrote them.
 */
class OCImportFixer : ImportFixer {
  /**
   * Does nothing for any range or context; the file and editor are left unchanged.
   */
  override fun runAutoImport(file: PsiFile, editor: Editor, suggestionRange: TextRange, context: ImportFixer.ImportContext) = Unit
}
