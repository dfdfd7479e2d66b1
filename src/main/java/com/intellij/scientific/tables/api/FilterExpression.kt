/*
 * Models a boolean filter tree over grid columns, where each leaf compares one column with a
 * string value. A tree can be flattened into its leaves and rebuilt from leaves joined by one
 * operator.
 */
package com.intellij.scientific.tables.api

import com.intellij.database.datagrid.GridColumn

sealed class FilterExpression {
  data class SingleExpression(val column: GridColumn, val condition: FilterComparisonType, val filterValue: String) : FilterExpression()
  data class Or(val left: FilterExpression, val right: FilterExpression) : FilterExpression()
  data class And(val left: FilterExpression, val right: FilterExpression) : FilterExpression()

  /**
   * Walks depth-first, left before right, so the Or/And structure is lost.
   */
  fun getFlatFilterExpression() : List<SingleExpression> {
    return when (this) {
      is SingleExpression -> listOf(this)
      is Or -> left.getFlatFilterExpression() + right.getFlatFilterExpression()
      is And -> left.getFlatFilterExpression() + right.getFlatFilterExpression()
    }
  }

  companion object {
    /**
     * Folds from the left, so [a, b, c] with AND gives And(And(a, b), c), and an empty list gives
     * null.
     */
    fun fromFlatExpression(filters: List<SingleExpression>, operator: FilterOperator): FilterExpression? {
      return filters.reduceOrNull<FilterExpression, SingleExpression> { acc, s -> when (operator) {
        FilterOperator.OR -> Or(acc, s)
        FilterOperator.AND -> And(acc, s)
      } }
    }
  }
}
