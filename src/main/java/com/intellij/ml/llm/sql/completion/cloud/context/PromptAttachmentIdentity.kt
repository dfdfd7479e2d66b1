package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.model.Pointer
import com.intellij.psi.PsiFile

/**
 * Identity of a prompt attachment: the file and a hash of its non-whitespace leaves.
 */
internal data class PromptAttachmentIdentity(
  val file: Pointer<PsiFile>,
  val hash: Int,
)
