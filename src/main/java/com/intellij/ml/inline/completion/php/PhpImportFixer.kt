package com.intellij.ml.inline.completion.php

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Accepting a PHP suggestion adds no `use` statements: classes it leaves unresolved are left to the
 * PHP plug-in's own import fixes.
 */
class PhpImportFixer : ImportFixer {
  /**
   * Does nothing for any file, range or context, so accepting a PHP suggestion leaves the file
   * exactly as the suggestion wrote it.
   */
  override fun runAutoImport(file: PsiFile, editor: Editor, suggestionRange: TextRange, context: ImportFixer.ImportContext) = Unit
}
