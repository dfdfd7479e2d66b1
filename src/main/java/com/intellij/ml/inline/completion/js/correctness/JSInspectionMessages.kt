/*
 * Sorts inspection messages into a fixed set of named kinds, used in correctness errors and their
 * logging. Each entry's pattern is a localized bundle message with its placeholders filled by .+,
 * so one pattern accepts any concrete values in the reported text. fromMessage hands the entries
 * to MessageEnumHelper with JSEM_UNKNOWN as the fallback. JSLogMessageValidator allows exactly
 * these entry names.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.ml.inline.completion.features.correctness.MessageEnum
import com.intellij.ml.inline.completion.features.correctness.MessageEnumHelper
import com.intellij.xml.XmlBundle
import com.intellij.xml.analysis.XmlAnalysisBundle

@Suppress("EnumEntryName")
internal enum class JSInspectionMessages(override val regexPattern: String?) : MessageEnum {
  /**
   * Each .+ fills one placeholder of the bundle template, so the pattern accepts whatever types
   * the reported message names.
   */
  JSEM_ARGUMENT_TYPE_IS_NOT_ASSIGNABLE_TO_PARAMETER_TYPE(JavaScriptBundle.message("javascript.argument.type.mismatch", ".+", ".+")),
  JSEM_INITIALIZER_TYPE_IS_NOT_ASSIGNABLE_TO_VAR_TYPE(JavaScriptBundle.message("javascript.initializer.type.mismatch", ".+", ".+")),
  JSEM_DEFAULT_EXPORT_IS_NOT_DECLARED_IN_MODULE(JavaScriptBundle.message("es6.default.export.not.declared")),
  JSEM_UNRESOLVED_FUNCTION_OR_METHOD(JavaScriptBundle.message("javascript.unresolved.function.name.message", ".+")),
  JSEM_UNRESOLVED_VARIABLE_OR_TYPE(JavaScriptBundle.message("javascript.unresolved.variable.or.type.name.message", ".+")),
  JSEM_INVALID_NUMBER_ARGUMENTS(JavaScriptBundle.message("javascript.invalid.number.of.parameters", ".+")),
  JSEM_MODULE_IS_NOT_INSTALLED(JavaScriptBundle.message("npm.modules.inspection.content.of.require.module.not.installed.warning")),
  JSEM_CANNOT_RESOLVE_SYMBOL(JavaScriptBundle.message("es6.validate.import.error", ".+")),
  /**
   * Written as a literal pattern instead of a bundle lookup, so it matches this wording followed
   * by any file name.
   */
  JSEM_CANNOT_RESOLVE_FILE("Cannot resolve file .+"),
  JSEM_UNRESOLVED_COMPONENT(JavaScriptBundle.message("javascript.validation.message.unresolved.component", ".+")),
  JSEM_UNRESOLVED_VARIABLE(JavaScriptBundle.message("javascript.unresolved.variable.name.message", ".+")),
  JSEM_UNRESOLVED_TYPE(JavaScriptBundle.message("javascript.unresolved.type.name.message", ".+")),
  JSEM_MISSING_IMPORT(JavaScriptBundle.message("js.inspection.es6.modules.dependencies.family.name")),
  JSEM_DUPLICATE_DECLARATION(JavaScriptBundle.message("javascript.validation.message.duplicate.declaration")),
  JSEM_SUSPICIOUS_TYPEOF(JavaScriptBundle.message("javascript.suspicious.typeof.guard", ".+", ".+")),
  JSEM_REDUNDANT_TYPEOF(JavaScriptBundle.message("javascript.redundant.typeof.guard", ".+", ".+")),
  JSEM_ALWAYS_FALSE_TYPEOF(JavaScriptBundle.message("javascript.falsy.typeof.guard", ".+", ".+")),
  // These messages are in general not related to JS
  JSEM_DUPLICATE_ATTRIBUTE(XmlAnalysisBundle.message("xml.inspections.duplicate.attribute", ".+")),
  JSEM_UNKNOWN_ATTRIBUTE(XmlBundle.message("html.inspections.unknown.attribute")),
  JSEM_UNKNOWN_HTML_TAG(XmlAnalysisBundle.message("xml.inspections.unknown.html.tag", ".+")),
  JSEM_ELEMENT_IS_NOT_ALLOWED(XmlAnalysisBundle.message("xml.inspections.element.is.not.allowed.here", ".+")),
  JSEM_ATTRIBUTE_IS_NOT_ALLOWED(XmlAnalysisBundle.message("xml.inspections.attribute.is.not.allowed.here", ".+")),
  // TS
  TSEM_GENERIC_TYPE_PARAMETER_LIST_CANNOT_BE_EMPTY(JavaScriptBundle.message("typescript.validate.generic.types.inspection.error.not.empty.parameter")),
  /**
   * Three .+ values fill the template's placeholders, so any counts in the message still match.
   */
  TSEM_GENERIC_TYPE_REQUIRES_BETWEEN_TYPE_ARGUMENTS(
    JavaScriptBundle.message("typescript.validate.generic.types.inspection.error.argument.number.between", ".+", ".+", ".+")),
  TSEM_GENERIC_TYPE_ARGUMENT_LIST_CANNOT_BE_EMPTY(JavaScriptBundle.message("typescript.validate.generic.types.inspection.error.not.empty.argument")),
  TSEM_GENERIC_TYPE_REQUIRES_TYPE_ARGUMENTS(JavaScriptBundle.message("typescript.validate.generic.types.inspection.error.argument.number", ".+", ".+")),
  /**
   * Has no pattern, so its regex stays null. fromMessage passes it to MessageEnumHelper as the
   * fallback entry.
   */
  JSEM_UNKNOWN(null);

  /**
   * Compiled on first access and then reused by that entry; null when regexPattern is null.
   */
  override val regex by lazy { regexPattern?.toRegex() }

  /**
   * Wraps the parent's prepared value in .* on each side. For example, a prepared X becomes .*X.*,
   * which also matches when text comes before or after it.
   */
  override fun prepareValue(value: String): String {
    return ".*" + super.prepareValue(value) + ".*"
  }

  companion object {
    /**
     * Delegates matching to MessageEnumHelper, with JSEM_UNKNOWN as the fallback entry.
     */
    fun fromMessage(message: String): JSInspectionMessages {
      return MessageEnumHelper.fromMessage(message, JSEM_UNKNOWN)
    }
  }
}
