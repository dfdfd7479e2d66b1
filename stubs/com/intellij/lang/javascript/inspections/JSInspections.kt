// Stand-in for the JavaScript plug-in's inspections. The JavaScript type checker and resolver are not here: these tools report nothing.
package com.intellij.lang.javascript.inspections

import com.intellij.codeInspection.LocalInspectionTool

class JSCheckFunctionSignaturesInspection : LocalInspectionTool()
class JSDuplicatedDeclarationInspection : LocalInspectionTool()
class JSUndefinedPropertyAssignmentInspection : LocalInspectionTool()
class JSUnresolvedReferenceInspection : LocalInspectionTool()
class JSValidateTypesInspection : LocalInspectionTool()
class JSXUnresolvedComponentInspection : LocalInspectionTool()
class TypeScriptUnresolvedReferenceInspection : LocalInspectionTool()
class TypeScriptValidateGenericTypesInspection : LocalInspectionTool()
class TypeScriptDuplicateUnionOrIntersectionTypeInspection : LocalInspectionTool()
class TypeScriptJSXUnresolvedComponentInspection : LocalInspectionTool()
