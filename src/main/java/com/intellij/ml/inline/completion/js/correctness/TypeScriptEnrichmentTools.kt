package com.intellij.ml.inline.completion.js.correctness

import com.intellij.codeInspection.htmlInspections.XmlUnresolvedAttributeInspection
import com.intellij.lang.javascript.inspections.TypeScriptDuplicateUnionOrIntersectionTypeInspection
import com.intellij.lang.javascript.inspections.TypeScriptJSXUnresolvedComponentInspection
import com.intellij.lang.javascript.inspections.TypeScriptUnresolvedReferenceInspection
import com.intellij.lang.javascript.inspections.TypeScriptValidateGenericTypesInspection
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

/**
 * Reports TypeScript references that cannot be resolved; those an auto-import fixes are acceptable.
 */
internal class TSUnresolvedReferencesEnrichmentTool(kit: MLCompletionLanguageKit) :
  JSDialectUnresolvedReferencesEnrichmentToolBase(kit, TypeScriptUnresolvedReferenceInspection())

/**
 * Reports TSX components that cannot be resolved, through the unresolved-references base.
 */
internal class TSXUnresolvedComponentEnrichmentTool(kit: MLCompletionLanguageKit) :
  JSDialectUnresolvedReferencesEnrichmentToolBase(kit, TypeScriptJSXUnresolvedComponentInspection())

/**
 * Reports generic types with empty or wrong numbers of type parameters or arguments.
 */
internal object TSGenericEnrichmentTool : JSDialectValidateTypesEnrichmentTool(TypeScriptValidateGenericTypesInspection())

/**
 * Reports a type repeated within a union or intersection type.
 */
internal object TypeScriptDuplicateUnionOrIntersectionTypeEnrichmentTool :
  JSDialectValidateTypesEnrichmentTool(TypeScriptDuplicateUnionOrIntersectionTypeInspection())

/**
 * Reports attributes of XML-like tags (JSX, templates) that resolve to nothing.
 */
internal object XmlUnresolvedAttributeEnrichmentTool : JSDialectValidateTypesEnrichmentTool(XmlUnresolvedAttributeInspection())
