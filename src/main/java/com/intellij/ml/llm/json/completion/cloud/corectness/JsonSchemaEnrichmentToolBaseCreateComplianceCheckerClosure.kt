/*
 * Narrows JSON schema validation by overriding only the error-reporting hook of
 * JsonSchemaComplianceChecker. The base checker walks the schema as usual, and every error it
 * finds is passed through tool.shouldHighlightError first.
 */
package com.intellij.ml.llm.json.completion.cloud.corectness

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.impl.JsonComplianceCheckerOptions
import com.jetbrains.jsonSchema.impl.JsonSchemaComplianceChecker
import com.jetbrains.jsonSchema.impl.JsonSchemaObject
import com.jetbrains.jsonSchema.impl.JsonValidationError

/**
 * The compliance checker of [tool]: reports only the errors that [tool] highlights in a suggestion.
 */
class JsonSchemaEnrichmentToolBaseCreateComplianceCheckerClosure(
  rootSchema: JsonSchemaObject,
  holder: ProblemsHolder,
  walker: JsonLikePsiWalker,
  session: LocalInspectionToolSession,
  options: JsonComplianceCheckerOptions,
  private val tool: JsonSchemaEnrichmentToolBase,
) : JsonSchemaComplianceChecker(rootSchema, holder, walker, session, options) {
  /**
   * An error the tool rejects never reaches the ProblemsHolder. Accepted errors go through the
   * base class's reporting unchanged.
   */
  override fun reportError(element: PsiElement, error: JsonValidationError) {
    if (tool.shouldHighlightError(error)) super.reportError(element, error)
  }
}
