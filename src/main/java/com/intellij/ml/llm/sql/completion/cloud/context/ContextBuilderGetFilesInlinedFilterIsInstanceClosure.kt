/*
 * Predicate that returns true only for PsiFile instances.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.psi.PsiFile

object ContextBuilderGetFilesInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
  override fun invoke(it: Any?): Boolean = it is PsiFile
}
