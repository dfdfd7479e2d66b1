/*
 * The table a data-input cell loads, as stored in cell metadata: JSON keys are snake_case, null
 * fields are left out, keys are written in alphabetical order and unknown keys are ignored when
 * read.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/** The database table a data-input cell loads, kept in the cell's metadata under "import_data_from_table". */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
data class JupyterDataInputCellTableMetadata(
  @JsonProperty("data_source_unique_id")
  val dataSourceUniqueId: String?,

  @JsonProperty("table_object_path")
  val tableObjectPath: String?,

  @JsonProperty("table_name")
  val tableName: String?,

  @JsonProperty("variable_name")
  val variableName: String?,
) {
  companion object {
    val default = JupyterDataInputCellTableMetadata(null, null, null, null)
  }

  /**
   * Only the data source id and the object path must be non-blank; the table and variable names
   * may be missing.
   */
  fun hasTableMetadata(): Boolean = !dataSourceUniqueId.isNullOrBlank() && !tableObjectPath.isNullOrBlank()
}
