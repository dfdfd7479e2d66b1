// Stand-in for the JavaScript plug-in's message bundle: the texts its inspections report, with {n} arguments.
package com.intellij.lang.javascript

import java.text.MessageFormat

object JavaScriptBundle {
  /**
   * Only these keys have texts here, and any other key gives the key between exclamation marks.
   * The plug-in's bundle loads its texts from a properties file.
   */
  private val messages = mapOf(
    "javascript.argument.type.mismatch" to "Argument type {0} is not assignable to parameter type {1}",
    "javascript.initializer.type.mismatch" to "Initializer type {0} is not assignable to variable type {1}",
    "es6.default.export.not.declared" to "Default export is not declared in the imported module",
    "javascript.unresolved.function.name.message" to "Unresolved function or method {0}",
    "javascript.unresolved.variable.or.type.name.message" to "Unresolved variable or type {0}",
    "javascript.invalid.number.of.parameters" to "Invalid number of arguments, expected {0}",
    "npm.modules.inspection.content.of.require.module.not.installed.warning" to "Module is not installed",
    "es6.validate.import.error" to "Cannot resolve symbol {0}",
    "javascript.validation.message.unresolved.component" to "Unresolved component {0}",
    "javascript.unresolved.variable.name.message" to "Unresolved variable {0}",
    "javascript.unresolved.type.name.message" to "Unresolved type {0}",
    "js.inspection.es6.modules.dependencies.family.name" to "Missing import statement",
    "javascript.validation.message.duplicate.declaration" to "Duplicate declaration",
    "javascript.suspicious.typeof.guard" to "Suspicious typeof guard: {0} cannot be {1}",
    "javascript.redundant.typeof.guard" to "Redundant typeof guard: {0} is always {1}",
    "javascript.falsy.typeof.guard" to "Typeof guard is always false: {0} is never {1}",
    "typescript.validate.generic.types.inspection.error.not.empty.parameter" to "Type parameter list cannot be empty",
    "typescript.validate.generic.types.inspection.error.argument.number.between" to "Generic type {0} requires between {1} and {2} type arguments",
    "typescript.validate.generic.types.inspection.error.not.empty.argument" to "Type argument list cannot be empty",
    "typescript.validate.generic.types.inspection.error.argument.number" to "Generic type {0} requires {1} type arguments",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat(messages[key] ?: "!$key!").format(params)
}
