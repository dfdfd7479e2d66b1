// Stand-in for the JSON-schema plug-in's schema objects and compliance checker: property names (additionalProperties), types,
// enums, required properties and array items of a schema, checked against the JSON PSI.
package com.jetbrains.jsonSchema.impl

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.json.psi.JsonArray
import com.intellij.json.psi.JsonLiteral
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.json.psi.JsonValue
import com.intellij.psi.PsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A schema; [schema] is its text. */
class JsonSchemaObject(val schema: String?) {
  internal val root: JsonElement = Json.parseToJsonElement(schema ?: "{}")
}

class JsonComplianceCheckerOptions(val isCaseInsensitiveEnumCheck: Boolean)

class JsonValidationError(val message: String, val fixableIssueKind: FixableIssueKind) {
  enum class FixableIssueKind { MissingProperty, MissingOptionalProperty, MissingAnyOfProperty, MissingOneOfProperty, ProhibitedProperty, NonEnumValue, TypeMismatch, None }
}

open class JsonSchemaComplianceChecker(
  private val rootSchema: JsonSchemaObject,
  private val holder: ProblemsHolder,
  private val walker: JsonLikePsiWalker,
  private val session: LocalInspectionToolSession,
  private val options: JsonComplianceCheckerOptions,
) {
  fun annotate(element: PsiElement) {
    (element as? JsonValue)?.let { check(it, rootSchema.root) }
  }

  /** Reports [error] on [element]. */
  protected open fun reportError(element: PsiElement, error: JsonValidationError) {
    holder.registerProblem(element, error.message)
  }

  /**
   * Unlike the plug-in's checker, $ref, anyOf, oneOf, allOf, patterns, ranges and formats are
   * ignored. Only type, enum, properties, additionalProperties, required and items are checked.
   */
  private fun check(value: JsonValue, schema: JsonElement) {
    val spec = runCatching { schema.jsonObject }.getOrNull() ?: return
    // A "type" given as an array, such as ["string", "null"], fails the primitive read and becomes
    // null, so no type check is made. The plug-in accepts any of the listed types.
    val type = spec["type"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
    val actual = typeOf(value)
    if (type != null && type != actual && !(type == "number" && actual == "integer")) {
      return reportError(value, JsonValidationError("Incompatible types. Required: $type. Actual: $actual.", JsonValidationError.FixableIssueKind.TypeMismatch))
    }
    spec["enum"]?.let { values ->
      val texts = values.jsonArray.map { it.toString() }
      if (texts.none { it.equals(value.text, ignoreCase = options.isCaseInsensitiveEnumCheck) }) {
        reportError(value, JsonValidationError("Value should be one of: ${texts.joinToString(", ")}", JsonValidationError.FixableIssueKind.NonEnumValue))
      }
    }
    when (value) {
      is JsonObject -> {
        val properties = spec["properties"]?.let { runCatching { it.jsonObject }.getOrNull() }
        // An "additionalProperties" that is a schema object is not applied to the extra
        // properties, unlike the plug-in.
        val closed = (spec["additionalProperties"] as? JsonPrimitive)?.content == "false"
        for (property in value.propertyList) {
          val propertySchema = properties?.get(property.name)
          if (propertySchema == null && closed) {
            reportError(property.nameElement, JsonValidationError("Property '${property.name}' is not allowed", JsonValidationError.FixableIssueKind.ProhibitedProperty))
          }
          val propertyValue = property.value
          if (propertySchema != null && propertyValue != null) check(propertyValue, propertySchema)
        }
        spec["required"]?.jsonArray?.map { it.jsonPrimitive.content }?.filter { name -> value.propertyList.none { it.name == name } }?.forEach {
          reportError(value, JsonValidationError("Missing required property '$it'", JsonValidationError.FixableIssueKind.MissingProperty))
        }
      }
      is JsonArray -> spec["items"]?.let { items -> value.children.filterIsInstance<JsonValue>().forEach { check(it, items) } }
      else -> {}
    }
  }

  private fun typeOf(value: JsonValue): String = when (value) {
    is JsonObject -> "object"
    is JsonArray -> "array"
    is JsonStringLiteral -> "string"
    is JsonLiteral -> when {
      value.text == "true" || value.text == "false" -> "boolean"
      value.text == "null" -> "null"
      value.text.toLongOrNull() != null -> "integer"
      else -> "number"
    }
    else -> "unknown"
  }
}
