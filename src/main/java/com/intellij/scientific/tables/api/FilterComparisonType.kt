package com.intellij.scientific.tables.api

/** The condition of one column filter. The null-related ones take no value. */
enum class FilterComparisonType {
  EQUALS,
  /**
   * The NaN checks are offered only for float columns.
   */
  IS_NAN,
  IS_NOT_NAN,
  IS_NONE,
  IS_NOT_NONE,
}
