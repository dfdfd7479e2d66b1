package com.intellij.scientific.tables.api

/** How the conditions of a filter join. */
enum class FilterOperator(val displayName: String) {
  AND("and"),
  OR("or"),
}
