/*
 * Wraps a table-rendered cell output as a notebook output key, mapping its table data type to a
 * statistics category and exposing the static table text for diffing. Equality and hashing cover
 * the table text, execution count, data type and async flag, so keys differing only in cell
 * ordinal compare equal.
 */
package com.intellij.jupyter.tables

import com.intellij.jupyter.core.jupyter.editor.outputs.HasExecutionCount
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableText
import kotlinx.serialization.Serializable

/**
 * Notebook output key holding the data needed to build a table representation of a cell output.
 *
 * @property data the table text of the output
 * @property executionCount execution count of the cell that produced the output
 */
@Serializable
open class JupyterTableOutputDataKey(val data: DSTableText,
                                              override val executionCount: Int?,
                                              val dataType: DSTableDataType,
                                              val cellOrdinal: Int,
                                              val loadAsync: Boolean) : NotebookOutputDataKey, HasExecutionCount {
  /**
   * The when is used as a value, so it must cover every DSTableDataType case; a new case won't
   * compile until it is mapped here.
   */
  override val statisticKey: NotebookOutputKeyType
    get() = when (dataType) {
      DSTableDataType.PANDAS_DATA_FRAME -> NotebookOutputKeyType.PANDAS_DATA_FRAME
      DSTableDataType.PANDAS_SERIES -> NotebookOutputKeyType.PANDAS_SERIES
      DSTableDataType.NUMPY_ARRAY -> NotebookOutputKeyType.NUMPY_ARRAY
      DSTableDataType.NUMPY_RECARRAY -> NotebookOutputKeyType.NUMPY_RECARRAY
      DSTableDataType.EAGER_TENSOR -> NotebookOutputKeyType.EAGER_TENSOR
      DSTableDataType.RESOURCE_VARIABLE -> NotebookOutputKeyType.RESOURCE_VARIABLE
      DSTableDataType.SPARSE_TENSOR -> NotebookOutputKeyType.SPARSE_TENSOR
      DSTableDataType.TORCH_TENSOR -> NotebookOutputKeyType.TORCH_TENSOR
      DSTableDataType.POLARS_DATA_FRAME -> NotebookOutputKeyType.POLARS_DATA_FRAME
      DSTableDataType.POLARS_SERIES -> NotebookOutputKeyType.POLARS_SERIES
      DSTableDataType.PYSPARK_TABLE -> NotebookOutputKeyType.PYSPARK_TABLE
      DSTableDataType.HF_DATASET -> NotebookOutputKeyType.HF_DATASET
      DSTableDataType.GENERIC_TABLE -> NotebookOutputKeyType.GENERIC_TABLE
      DSTableDataType.EXTERNAL -> NotebookOutputKeyType.EXTERNAL_TABLE
      DSTableDataType.KOTLIN_DATAFRAME -> NotebookOutputKeyType.KOTLIN_DATAFRAME
      // NOT_ANY has no statistics counterpart; reading statisticKey for such a key throws
      // IllegalStateException.
      DSTableDataType.NOT_ANY -> error("Should not be invoked")
    }


  /**
   * Diffs compare only the static table text, so execution count, data type and async flag never
   * show up as differences.
   */
  override val contentForDiffing: String
    get() = data.staticTableText

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class match: because the class is open, a subclass instance never equals a base
    // instance, even with identical fields.
    if (javaClass != other?.javaClass) return false

    other as JupyterTableOutputDataKey

    if (data != other.data) return false
    if (executionCount != other.executionCount) return false
    if (dataType != other.dataType) return false
    if (loadAsync != other.loadAsync) return false

    return true
  }

  /**
   * Hashes the same four fields equals compares, keeping equal keys' hashes equal.
   */
  override fun hashCode(): Int {
    var result = data.hashCode()
    // A null count hashes as 0, the same as a count of 0; equals still tells them apart, so they
    // only collide.
    result = 31 * result + (executionCount ?: 0)
    result = 31 * result + dataType.hashCode()
    result = 31 * result + loadAsync.hashCode()
    return result
  }
}
