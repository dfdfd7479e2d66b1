package com.intellij.ml.llm.json.completion.cloud.corectness

import com.intellij.json.psi.JsonFile
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.features.correctness.createFileWithSuggestion
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Checks a JSON suggestion in a copy of the file against the file's JSON schema.
 */
class JsonSuggestionEnricher(stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(listOf(JsonSchemaEnrichmentTool), stringLiteralSupporter) {
  /**
   * The suffix is not passed on. The copy is built from the original file, with the suggestion at
   * its offset and the matched enclosures.
   */
  override fun buildFileWithSuggestion(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String,
                                       matchedEnclosuresIndices: Set<Int>?): PsiFile =
    createFileWithSuggestion(originalFile, suggestionOffset, suggestion, matchedEnclosuresIndices)
}

/** The schema check of JSON files, from their top-level value. */
object JsonSchemaEnrichmentTool : JsonSchemaEnrichmentToolBase() {
  override fun isTargetType(file: PsiFile): Boolean = file is JsonFile

  /**
   * Only the top-level value is checked. A file without one gives a single null root.
   */
  override fun getFileRoots(file: PsiFile): Collection<PsiElement?> = listOf((file as JsonFile).topLevelValue)
}
