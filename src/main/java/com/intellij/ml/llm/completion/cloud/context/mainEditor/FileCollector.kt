/*
 * Splits the request's file document at its offset into the text before and the text after, each
 * converted by CloudPrivacyImpl.toPString. FileCollector returns that pair as FileContext; PLAIN
 * does the whole split inside one read action.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.impl.CloudPrivacyImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.TextRange

interface FileCollector {
  suspend fun collect(request: CloudCompletionRequest): FileContext
  
  data class FileContext(
    val prefix: PStringEx,
    val suffix: PStringEx
  )
  
  companion object {
    val PLAIN: FileCollector = object : FileCollector {
      // Reading both ranges within one readAction means the document cannot change between
      // building the prefix and the suffix.
      override suspend fun collect(request: CloudCompletionRequest): FileContext = readAction {
        val editorFile = request.parameters.file
        val offset = request.parameters.offset
        // Prefix covers 0 until offset and suffix covers offset until textLength, so together they
        // span the document; offset 5 in 12 characters gives 5 and 7.
        FileContext(
          CloudPrivacyImpl.toPString(editorFile.fileDocument, editorFile.project, TextRange(0, offset)),
          CloudPrivacyImpl.toPString(
            editorFile.fileDocument,
            editorFile.project,
            TextRange(offset, editorFile.fileDocument.textLength)
          ),
        )
      }
    }
  }
}
