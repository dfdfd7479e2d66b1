/*
 * Checks a completion suggestion against the JSON schema of the file being edited. The schema is
 * looked up on the original file, while compliance checking runs on the copy that contains the
 * suggestion. Subclasses decide which files qualify and which PSI roots to walk. Each root's
 * checker writes into one shared ProblemsHolder, and its problems are then mapped back to ranges
 * inside the suggestion as critical errors. shouldHighlightError rejects missing-property kinds,
 * and the checker closure is given this tool.
 */
package com.intellij.ml.llm.json.completion.cloud.corectness

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.impl.diagnostic.JsonSchemaLength
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.ide.JsonSchemaService
import com.jetbrains.jsonSchema.impl.JsonComplianceCheckerOptions
import com.jetbrains.jsonSchema.impl.JsonSchemaComplianceChecker
import com.jetbrains.jsonSchema.impl.JsonSchemaObject
import com.jetbrains.jsonSchema.impl.JsonValidationError

abstract class JsonSchemaEnrichmentToolBase : RawEnrichmentTool() {
  override fun run(editor: Editor,
                   originalFile: PsiFile,
                   suggestionOffset: Int,
                   suggestion: String,
                   fileWithSuggestion: PsiFile,
                   suggestionRange: TextRange,
                   sessionLogger: MLCompletionSessionEventsReporter?): List<SpecialRange> {
    // Files outside the target type return no errors before any schema lookup is done.
    if (!isTargetType(originalFile)) return emptyList()

    val jsonSchemaService = JsonSchemaService.Impl.get(originalFile.project)
    // With no schema bound to the original file there is nothing to check against, so the result
    // is empty.
    val originalRootSchema = jsonSchemaService.getSchemaObject(originalFile) ?: return emptyList()
    // Problems are collected against the file containing the suggestion, in batch mode because the
    // on-the-fly flag is false.
    val holder = ProblemsHolder(InspectionManager.getInstance(fileWithSuggestion.project), fileWithSuggestion, false)
    val options = JsonComplianceCheckerOptions(false)
    // The session restricts checking to suggestionRange within the full file range, with
    // INFORMATION as the reported severity.
    val session = LocalInspectionToolSession(fileWithSuggestion, suggestionRange, fileWithSuggestion.textRange, HighlightSeverity.INFORMATION)
    val roots = getFileRoots(fileWithSuggestion).filterNotNull()
    // The event fires only when a logger is given, and it records the schema text length, or 0
    // when the schema has no text.
    sessionLogger?.fire {
      JsonSchemaLength(originalRootSchema.schema?.length ?: 0)
    }
    roots.forEach { element ->
      val walker = JsonLikePsiWalker.getWalker(element, originalRootSchema) ?: return@forEach
      val myJsonSchemaComplianceChecker = createComplianceChecker(originalRootSchema, holder, options, session, walker)
      // annotate adds its problems to the shared holder, so problems from all roots end up in
      // holder.results together.
      myJsonSchemaComplianceChecker.annotate(element)
    }

    // Problems that cannot be located inside the suggestion are dropped, and the rest use the
    // descriptor's template as their message.
    return holder.results.mapNotNull { problemDescriptor: ProblemDescriptor ->
      val descriptor = getErrorRangeInFile(problemDescriptor)
      val location = getLocationInSuggestion(descriptor, suggestionOffset, suggestion) ?: return@mapNotNull null
      val severity: Severity = Severity.CRITICAL
      CorrectnessError(location, severity, problemDescriptor.descriptionTemplate)
    }
  }

  /**
   * Returning false makes run produce an empty list without consulting the schema service.
   */
  protected abstract fun isTargetType(file: PsiFile): Boolean

  /**
   * The returned collection may contain nulls, because run filters them out before walking.
   */
  protected abstract fun getFileRoots(file: PsiFile):Collection<PsiElement?> 

  /**
   * Returns false for a null error and for the four suppressed kinds. For example, MissingProperty
   * gives false, while a kind outside SUPPRESSED_ERRORS gives true.
   */
  internal fun shouldHighlightError(validationError: JsonValidationError?): Boolean =
    validationError != null && !SUPPRESSED_ERRORS.contains(validationError.fixableIssueKind)

  /**
   * Builds a checker for one root, passing this tool into the closure along with the shared holder
   * and session.
   */
  protected fun createComplianceChecker(originalRootSchema: JsonSchemaObject,
                                        holder: ProblemsHolder,
                                        options: JsonComplianceCheckerOptions,
                                        session: LocalInspectionToolSession,
                                        walker: JsonLikePsiWalker): JsonSchemaComplianceChecker =
    JsonSchemaEnrichmentToolBaseCreateComplianceCheckerClosure(originalRootSchema, holder, walker, session, options, this)

  companion object {
    // These four kinds all report properties that are absent, so absent properties are never
    // flagged by shouldHighlightError.
    private val SUPPRESSED_ERRORS: List<JsonValidationError.FixableIssueKind> = listOf(JsonValidationError.FixableIssueKind.MissingOptionalProperty,
                                                                                       JsonValidationError.FixableIssueKind.MissingProperty,
                                                                                       JsonValidationError.FixableIssueKind.MissingAnyOfProperty,
                                                                                       JsonValidationError.FixableIssueKind.MissingOneOfProperty)
  }
}
