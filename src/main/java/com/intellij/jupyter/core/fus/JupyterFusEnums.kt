/*
 * Holds the enumerations that Jupyter usage statistics report, a mapping from display scale to a
 * fixed bucket, and a validation rule for the table type names in logged events.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule

enum class JupyterFusCellRunStatus { STOPPED_OK, STOPPED_ERR, RUNNING, UNDEFINED }

enum class JupyterErrorType { SERVER, KERNEL, EXECUTION, OTHER }

enum class JupyterFusAddTagSource { CELL_TOOLBAR, ACTION, OTHER }

enum class JupyterFusAddTagResult { ADDED, CANCELLED }

enum class JupyterInstallSource { JUPYTER, NOTEBOOK, JUPYTERLAB, IPYKERNEL, RUN_DIALOG }

enum class WidgetsToCollectStatistic { IPYWIDGETS, PLOTLY, BOKEH, OTHER }

enum class JupyterFusScreenScale {
  SCALE_100, SCALE_125, SCALE_150, SCALE_175, SCALE_200, OTHER;

  companion object {
    /**
     * Rounds the scale to whole percent and matches it against the number after "SCALE_": 1.25
     * gives 125 and SCALE_125, while 1.3 gives 130 and falls to OTHER. OTHER is excluded before
     * parsing because its name holds no number.
     */
    fun getCurrentScale(scale: Float): JupyterFusScreenScale =
      entries.firstOrNull { it != OTHER && it.name.removePrefix("SCALE_").toInt() == Math.round(scale * 100) } ?: OTHER
  }
}

/** Accepts a table type name only when it is a plain identifier (e.g. "pandas.DataFrame"). */
class TableDataTypeValidationRule : CustomValidationRule() {
  override fun getRuleId(): String = "jupyter_table_data_type"

  /**
   * The name must start with a letter or underscore, so "1df" and "my-table" are rejected.
   */
  override fun doValidate(data: String, context: EventContext): ValidationResultType =
    if (data.matches(Regex("[A-Za-z_][A-Za-z0-9_.]*"))) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED
}
