/*
 * Holds one filter condition (column, comparison type and value) as observable graph properties
 * that a UI can edit, and converts it to and from the immutable FilterExpression.SingleExpression.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.GridColumn
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression

data class FilterSingleExpressionGraphProperty(
  val column: GraphProperty<GridColumn>,
  val condition: GraphProperty<FilterComparisonType>,
  val filterValue: GraphProperty<String>
) {
  /**
   * Reads each property's value at call time, so the result is a snapshot that later edits to the
   * properties do not change.
   */
  fun toFilterSingleExpression(): FilterExpression.SingleExpression {
    return FilterExpression.SingleExpression(column.get(), condition.get(), filterValue.get())
  }

  companion object {
    /**
     * Creates three new properties in the given graph, each starting from the matching field of
     * the expression.
     */
    fun fromFilterSingleExpression(filter: FilterExpression.SingleExpression, propertyGraph: PropertyGraph): FilterSingleExpressionGraphProperty {
      return FilterSingleExpressionGraphProperty(propertyGraph.property(filter.column),
                                                 propertyGraph.property(filter.condition),
                                                 propertyGraph.property(filter.filterValue))
    }
  }
}
