package com.intellij.scientific.tables.panel.filtering

import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterOperator

/** Sizes of the filter popup. */
object DSFilteringPanelSettings {
  /**
   * Lower bounds for the filter popup's width and height.
   */
  const val MIN_POPUP_WIDTH: Int = 480
  const val MIN_POPUP_HEIGHT: Int = 120
}

/** How a condition reads in the filter popup, e.g. "is None". */
fun comparisonTypeText(type: FilterComparisonType?): String =
  type?.let { DSTableBundle.message("ds.TableFiltering.comparison.${it.name}") } ?: ""

/** The text of an operator in the operator combobox. */
internal fun DSFilterViewCreateFirstPanelOperatorComboboxClosure1x1x1(operator: FilterOperator?): String = operator?.displayName ?: ""
