/*
 * Builds a copy of a YAML file with a completion suggestion spliced in at an offset, for the three
 * built-in alias and duplicate-key tools plus any tools from the extension point.
 */
package com.intellij.ml.llm.yaml.completion.correctness

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore

/**
 * Extension tools are read each time an enricher is constructed.
 */
class YamlSuggestionEnricher : SuggestionEnricherBase(listOf(
  YAMLRecursiveAliasEnrichmentBaseTool,
  YAMLUnresolvedAliasEnrichmentBaseTool,
  YAMLDuplicatedKeyEnrichmentBaseTool) + YamlRawEnrichmentToolProviderEP.getCustomRawEnrichmentTools()) {
  override fun buildFileWithSuggestion(originalFile: PsiFile,
                                       suggestionOffset: Int,
                                       suggestion: String,
                                       suffix: String,
                                       matchedEnclosuresIndices: Set<Int>?): PsiFile {
    // With no matched enclosures (null set), nothing is skipped.
    val matchedRightBracketsNumber = matchedEnclosuresIndices?.size ?: 0
    val prefix = originalFile.text.substring(0, suggestionOffset)
    // Skips one original character per matched enclosure index. For example, offset 5 with two
    // indices keeps the original text from index 7 onward.
    val rest = originalFile.text.substring(suggestionOffset + matchedRightBracketsNumber)
    val newFileContent = "$prefix$suggestion$rest"
    // The copy reuses the original's name, language and virtual file.
    return PsiFileFactory.getInstance(originalFile.project).createFileFromText(
      originalFile.name,
      originalFile.language,
      newFileContent,
      true,
      true,
      false,
      PsiUtilCore.getVirtualFile(originalFile)
    )
  }
}
