/*
 * Builds one row of the filter popup: a leading panel, a column combo box, a condition combo box,
 * a value text field and an action toolbar. The row's state lives in graph properties created from
 * the initial expression. The bound widgets edit those properties, and filterSingleExpression
 * turns them back into an expression. When the column changes, the condition combo is rebuilt with
 * conditions that suit the new column's type. The value field is enabled only when the condition
 * needs a value, which a property derived from the condition tracks. createPanel must run before
 * the column combo can fire, because that is where placeholder is set.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridHelper
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterComparisonType.IS_NAN
import com.intellij.scientific.tables.api.FilterComparisonType.IS_NONE
import com.intellij.scientific.tables.api.FilterComparisonType.IS_NOT_NAN
import com.intellij.scientific.tables.api.FilterComparisonType.IS_NOT_NONE
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.panel.DSGridHelper
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import javax.swing.BorderFactory
import javax.swing.JPanel

internal class DSSingleFilterExpression(
  private val grid: DataGrid,
  private val columns: List<GridColumn>,
  private val comparisonTypes: List<FilterComparisonType>,
  private val firstPanel: JPanel,
  private val firstPanelLeftGap: Int,
  actionGroup: ActionGroup,
  propertyGraph: PropertyGraph,
  initialSingleExpression: FilterExpression.SingleExpression,
) {
  companion object {
    /**
     * These conditions take no value to compare against, so choosing one of them disables the
     * value field.
     */
    private val NULL_RELATED_FILTER_CONDITIONS: List<FilterComparisonType> = listOf(
      IS_NONE, IS_NOT_NONE,
      IS_NAN, IS_NOT_NAN
    )
  }

  /**
   * Represents a filter expression in a single row.
   */
  private val filter: FilterSingleExpressionGraphProperty
  /**
   * The toolbar is built from the caller's action group and later pointed at the row's panel.
   */
  private val toolbar: ActionToolbar
  private val isEnterValueTextFieldEnabled: GraphProperty<Boolean>
  /**
   * Holds the condition combo box so that it can be swapped for a new one when the column changes.
   */
  private lateinit var placeholder: Placeholder

  init {
    filter = FilterSingleExpressionGraphProperty.fromFilterSingleExpression(initialSingleExpression, propertyGraph)
    toolbar = ActionManager.getInstance().createActionToolbar("DSFilterOneColumnView", actionGroup, true)
    toolbar.component.border = BorderFactory.createEmptyBorder()
    // The starting value comes from the initial condition; dependsOn then recomputes it whenever
    // filter.condition changes.
    isEnterValueTextFieldEnabled = propertyGraph.property(isNotNullRelatedFilterCondition())
    isEnterValueTextFieldEnabled.dependsOn(filter.condition, ::isNotNullRelatedFilterCondition)

    // If the row starts with a value-less condition, a leftover value is dropped; for example,
    // IS_NAN with value "3" becomes IS_NAN with "".
    if (!isEnterValueTextFieldEnabled.get()) {
      filter.filterValue.set("")
    }
  }

  fun createPanel(): DialogPanel {
    val gridHelper = GridHelper.get(grid)
    val panel = panel {
      row {
        // This empty label takes the spare width, which pushes the other cells to the right.
        label("").resizableColumn()

        // The gaps are 0 on top and bottom, firstPanelLeftGap on the left, and the standard small
        // horizontal gap on the right.
        cell(firstPanel)
          .customize(
            UnscaledGaps(
              0,
              firstPanelLeftGap,
              0,
              IntelliJSpacingConfiguration().horizontalSmallGap,
            )
          )
          .align(AlignX.LEFT)

        // Each item shows the grid helper's icon for the column, when the helper gives one,
        // followed by the column name.
        comboBox(columns, listCellRenderer("") {
          val icon = gridHelper.getColumnIcon(grid, value, true)
          if (icon != null) {
            icon(icon)
          }
          text(value.name)
        })
          .bindItem(filter.column)
          .gap(RightGap.SMALL)
          .align(AlignX.RIGHT)
          .onChanged { comboBox: ComboBox<GridColumn?> ->
            placeholder.component = createComboboxWithConditionsBasedOnColumnType(this@row, comboBox.selectedItem as GridColumn)
          }
          .applyToComponent { this.selectedItem = filter.column }

        placeholder = placeholder()
        // Fills the placeholder at build time with conditions for the column the row starts with.
        placeholder.component = createComboboxWithConditionsBasedOnColumnType(this, filter.column.get())

        val valueCell = textField()
                   .bindText(filter.filterValue)
                   .gap(RightGap.SMALL)
                   .align(AlignX.RIGHT)

        valueCell.component.emptyText.setText(DSTableBundle.message("ds.TableFiltering.FilterView.panel.text.field"))
        // Sets the field's starting enabled state here; the afterChange listener below keeps it in
        // step when the condition changes later.
        valueCell.component.isEnabled = isEnterValueTextFieldEnabled.get()
        isEnterValueTextFieldEnabled.afterChange {
          valueCell.component.isEnabled = it
        }

        cell(toolbar.component)
          .gap(RightGap.SMALL)
          .align(AlignX.RIGHT)
      }
    }
    // The toolbar's actions take their context from the row panel, so this target is set only
    // after the panel exists.
    toolbar.targetComponent = panel
    return panel
  }

  /**
   * Each read builds a new expression from the current property values, so it reflects the latest
   * edits.
   */
  val filterSingleExpression: FilterExpression.SingleExpression
    get() = filter.toFilterSingleExpression()

  private fun createComboboxWithConditionsBasedOnColumnType(row: Row, newColumn: GridColumn): ComboBox<FilterComparisonType> {
    val gridHelper = GridHelper.get(grid)
    // Uses the full comparisonTypes list when the helper is not a DSGridHelper or returns null for
    // this column.
    val typeSpecificFilterConditions =
      (gridHelper as? DSGridHelper)?.getFilterComparisonTypeBasedOnColumnType(newColumn, comparisonTypes) ?: comparisonTypes

    val comboBox = row.comboBox(typeSpecificFilterConditions, SimpleListCellRenderer.create("") { comparisonTypeText(it) })
      .bindItem(filter.condition)
      .gap(RightGap.SMALL)
      .align(AlignX.RIGHT)
      .applyToComponent { this.selectedItem = filter.condition }
      .component

    return comboBox
  }

  /**
   * Returns false for the four null and NaN conditions and true for all others; for example,
   * IS_NONE gives false and the value field is disabled.
   */
  internal fun isNotNullRelatedFilterCondition(): Boolean {
    return !NULL_RELATED_FILTER_CONDITIONS.contains(filter.condition.get())
  }
}
