/*
 * Builds a read-only SQL file holding the original text with a completion suggestion spliced in at
 * the offset, so the enrichment tools from getEnrichmentTools can analyse it. The object keeps no
 * state of its own. The new file reuses the original file's SQL dialect and project.
 */
package com.intellij.ml.llm.sql.completion.cloud.enrichment

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiFile
import com.intellij.sql.psi.impl.SqlFileImpl
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.psi.impl.SqlPsiElementFactory

object SqlSuggestionEnricher : SuggestionEnricherBase(getEnrichmentTools(), getStringLiteralSupporter()), DumbAware {
  override fun buildFileWithSuggestion(originalFile: PsiFile,
                                       suggestionOffset: Int,
                                       suggestion: String,
                                       suffix: String,
                                       matchedEnclosuresIndices: Set<Int>?): PsiFile {
    val originalText = originalFile.text
    val sqlText = buildString {
      append(originalText.take(suggestionOffset))
      append(suggestion)
      // Keeps the suggestion's last token apart from the original text that follows it.
      append(" ")
      // skip as many characters after the offset as there are matched enclosures
      append(originalText.drop(suggestionOffset + (matchedEnclosuresIndices?.size ?: 0)))
    }
    val file = SqlPsiElementFactory.createROFileFromText("a.sql", sqlText, SqlImplUtil.getSqlDialectSafe(originalFile), originalFile.project, null, true)
    (file as? SqlFileImpl)?.setOriginalFile(originalFile)
    return file
  }
}
