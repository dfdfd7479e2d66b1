package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.model.Pointer
import com.intellij.psi.PsiFile

/**
 * Identity of the completion source: the file, hashes of the PSI before and after the offset,
 * and the text of the current line up to the offset.
 */
internal data class PromptSourceIdentity(
  val file: Pointer<PsiFile>,
  val preHash: Int,
  val postHash: Int,
  val currentLineText: String,
)
