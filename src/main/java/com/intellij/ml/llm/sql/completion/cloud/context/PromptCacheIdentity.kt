/*
 * Builds value-based identities of the PSI behind a prompt so that two requests can be compared
 * for cache reuse. The source file is hashed separately before and after the completion offset and
 * keeps the text of the current line, while each attachment file is hashed whole. Hashes fold over
 * non-whitespace leaf text in depth-first order, so edits that only change whitespace leave them
 * unchanged. Files are held through smart pointers.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.model.Pointer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SyntaxTraverser
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.TreeTraversal
import com.intellij.openapi.util.text.StringUtil
import java.util.Objects

/**
 * Value-based description of PSI that can affect prompt-cache content: the source and its attachments.
 */
internal data class PromptCacheIdentity(
  val source: PromptSourceIdentity,
  val attachments: List<PromptAttachmentIdentity>,
) {
  companion object {

    fun create(
      sourceFile: PsiFile,
      offset: Int,
      attachmentFiles: List<PsiFile>,
    ): PromptCacheIdentity =
      PromptCacheIdentity(
        source = createSource(sourceFile, offset),
        attachments = attachmentFiles.map { createAttachment(it) },
      )

    @RequiresReadLock
    fun createSource(sourceFile: PsiFile, offset: Int): PromptSourceIdentity {
      return createSource(sourceFile, sourceFile, offset)
    }

    @RequiresReadLock
    fun createSource(sourceFile: PsiFile, psi: PsiFile, offset: Int): PromptSourceIdentity {
      val traverser = SyntaxTraverser.psiTraverser(psi)
      return PromptSourceIdentity(
        file = sourceFile.asReference(),
        preHash = traverser.onRange(TextRange.create(0, offset)).computeHash(),
        postHash = traverser.onRange(TextRange.create(offset, psi.textLength)).computeHash(),
        currentLineText = psi.currentLinePrefix(offset),
      )
    }

    fun createAttachment(file: PsiFile): PromptAttachmentIdentity {
      return PromptAttachmentIdentity(
        file = file.asReference(),
        hash = SyntaxTraverser.psiTraverser(file).computeHash(),
      )
    }

  }
}

private fun PsiFile.currentLinePrefix(offset: Int): String {
  val document = fileDocument
  // For example, offset 10 on a line that starts at offset 6 yields the four characters between
  // them.
  val lineStart = document.getLineStartOffset(document.getLineNumber(offset))
  return document.getText(TextRange(lineStart, offset))
}

private fun SyntaxTraverser<PsiElement>.computeHash(): Int =
  expandAndFilter { it !is PsiWhiteSpace }
    .traverse(TreeTraversal.LEAVES_DFS)
    .fold(0) { hash, element ->
      Objects.hash(hash, StringUtil.stringHashCode(element.node?.chars ?: element.text))
    }

private fun PsiFile.asReference(): Pointer<PsiFile> =
  SmartPointerManager.getInstance(project).createSmartPsiElementPointer(this)
