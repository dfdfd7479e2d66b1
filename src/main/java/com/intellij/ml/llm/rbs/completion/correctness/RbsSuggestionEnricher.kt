/*
 * Checks RBS completion suggestions with a fixed set of tools: the RBS annotator, the highlighting
 * annotator, fifteen wrapped inspections and a syntax-error check. buildFileWithSuggestion
 * supplies the file these tools work on. It copies the original text, drops some characters after
 * the offset, splices in the suggestion followed by a space, and parses the result as a separate
 * RBS file tied back to the original. The original file itself is left unchanged.
 */
package com.intellij.ml.llm.rbs.completion.correctness

import com.intellij.lang.ruby.rbs.inspections.inheritance.RbsModuleUsedAsSuperclassInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsBadTypeArgumentTypeInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsBadTypeVariableDefaultTypeInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsConflictingTypeVariableCountInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsConflictingTypeVariableVarianceInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsCyclicClassModuleAliasDeclarationInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsDuplicateDeclarationsInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsDuplicateKeywordParameterInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsInconsistentClassModuleAliasInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsIncorrectInclusionCallInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsIncorrectTypeArgumentCountInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsIncorrectTypeArgumentVarianceInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsInvalidMethodOverloadInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsInvalidTypeArgumentUsageInspection
import com.intellij.lang.ruby.rbs.inspections.probableBugs.RbsUnresolvedReferenceInspection
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.impl.PsiFileFactoryImpl
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.util.PsiUtilCore
import com.intellij.ruby.rbs.frontback.RbsLanguage

/**
 * Each of the fifteen inspections gets its own wrapper, alongside the annotator, highlighting and
 * syntax-error tools; the string literal supporter is passed through to the base class.
 */
class RbsSuggestionEnricher(stringLiteralSupporter: MLCompletionStringLiteralSupporter) : SuggestionEnricherBase(
  listOf<EnrichmentTool>(
    RbsAnnotatorEnrichmentTool(),
    RbsHighlightingEnrichmentTool(),

    RbsInspectionEnrichmentTool(RbsModuleUsedAsSuperclassInspection()),
    RbsInspectionEnrichmentTool(RbsBadTypeArgumentTypeInspection()),
    RbsInspectionEnrichmentTool(RbsBadTypeVariableDefaultTypeInspection()),
    RbsInspectionEnrichmentTool(RbsConflictingTypeVariableCountInspection()),
    RbsInspectionEnrichmentTool(RbsConflictingTypeVariableVarianceInspection()),
    RbsInspectionEnrichmentTool(RbsCyclicClassModuleAliasDeclarationInspection()),
    RbsInspectionEnrichmentTool(RbsDuplicateDeclarationsInspection()),
    RbsInspectionEnrichmentTool(RbsDuplicateKeywordParameterInspection()),
    RbsInspectionEnrichmentTool(RbsInconsistentClassModuleAliasInspection()),
    RbsInspectionEnrichmentTool(RbsIncorrectInclusionCallInspection()),
    RbsInspectionEnrichmentTool(RbsIncorrectTypeArgumentCountInspection()),
    RbsInspectionEnrichmentTool(RbsIncorrectTypeArgumentVarianceInspection()),
    RbsInspectionEnrichmentTool(RbsInvalidMethodOverloadInspection()),
    RbsInspectionEnrichmentTool(RbsInvalidTypeArgumentUsageInspection()),
    RbsInspectionEnrichmentTool(RbsUnresolvedReferenceInspection()),
    RbsSyntaxErrorEnrichmentTool(),
  ),
  stringLiteralSupporter
) {

  override fun buildFileWithSuggestion(originalFile: PsiFile,
                                       suggestionOffset: Int,
                                       suggestion: String,
                                       suffix: String,
                                       matchedEnclosuresIndices: Set<Int>?): PsiFile {
    // As many characters right after the offset are dropped as there are matched indices; a null
    // set drops none.
    val numOfReplaced = matchedEnclosuresIndices?.size ?: 0

    // With text abcdef, offset 2, suggestion XY and two matched indices, the result is ab, XY, a
    // space, then ef, giving abXY ef.
    val text = originalFile.text.let {
      buildString {
        append(it.take(suggestionOffset))
        append(suggestion)
        // The space keeps the suggestion's last token from joining the text that follows.
        append(" ")
        append(it.drop(suggestionOffset + numOfReplaced))
      }
    }

    // The new text is parsed as RBS under the original file's name and virtual file, producing a
    // separate file rather than editing originalFile.
    val newFile = (PsiFileFactory.getInstance(originalFile.project) as PsiFileFactoryImpl).createFileFromText(
      originalFile.name,
      RbsLanguage.getInstance(),
      text,
      true,
      true,
      false,
      PsiUtilCore.getVirtualFile(originalFile)
    )

    // Linking back to originalFile lets code that asks the copy for its original reach the real
    // file; only a PsiFileImpl can be linked this way.
    if (newFile is PsiFileImpl) {
      newFile.setOriginalFile(originalFile)
    }
    return newFile!!
  }
}
