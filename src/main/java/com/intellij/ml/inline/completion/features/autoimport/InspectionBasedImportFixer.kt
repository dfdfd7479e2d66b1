package com.intellij.ml.inline.completion.features.autoimport

import com.intellij.codeInspection.ProblemDescriptor

/**
 * An import fixer that can tell from inspection problems (e.g. unresolved references) whether
 * auto-import on accept will fix them.
 */
interface InspectionBasedImportFixer : ImportFixer {
  /**
   * True when auto-import on accept would clear these problems.
   */
  fun areFixableByAutoImport(problems: List<ProblemDescriptor>): Boolean
}
